/*
 * Every entry passed in is published to ShortcutManager when the platform has it and is also put
 * in a static store keyed by id. Reads go to ShortcutManager on API 25 and later and to the store
 * only below that. The store and the listener list are static, so all callers share them, and the
 * getters ignore their Context. Clearing the store leaves published shortcuts in place.
 */
package shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes web shortcuts as the app's dynamic shortcuts (API 25 and later) and keeps the entries
 * added through it in a store, which answers where ShortcutManager is absent.
 */
public final class ShortcutHelper {
    private static final ShortcutStore store = new ShortcutStore();
    private static final List<ShortcutRecord> changeListeners = new ArrayList<>();

    private ShortcutHelper() {
    }

    /**
     * Past the platform's limit of dynamic shortcuts ShortcutManager throws an
     * IllegalArgumentException.
     */
    public static void addDynamicShortcuts(Context context, List<ShortcutEntry> entries) {
        // Every entry needs a non-null icon on this path; an exception from building or publishing
        // leaves the store unchanged, since the store is filled afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            for (ShortcutEntry entry : entries) {
                shortcuts.add(new ShortcutInfo.Builder(context, entry.id)
                        .setShortLabel(entry.shortLabel)
                        .setLongLabel(entry.longLabel)
                        .setIcon(entry.icon.toIcon(context))
                        .setIntents(entry.intents)
                        .build());
            }
            context.getSystemService(ShortcutManager.class).addDynamicShortcuts(shortcuts);
        }
        // Runs on every API level; an id already stored is replaced but keeps its first position,
        // as LinkedHashMap keeps insertion order on re-put.
        for (ShortcutEntry entry : entries) {
            store.shortcuts.put(entry.id, entry);
        }
    }

    public static List<ShortcutEntry> getDynamicShortcuts(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // A fresh copy in the order ids were first added, so callers can change the list
            // without touching the store.
            return new ArrayList<>(store.shortcuts.values());
        }
        List<ShortcutEntry> entries = new ArrayList<>();
        // Rebuilt from the platform's records on each call; icon stays null and context is the
        // caller's.
        for (ShortcutInfo shortcut : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ShortcutEntry entry = new ShortcutEntry();
            entry.context = context;
            entry.id = shortcut.getId();
            entry.shortLabel = shortcut.getShortLabel();
            entry.longLabel = shortcut.getLongLabel();
            entry.intents = shortcut.getIntents();
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The same store for every caller, whatever the context.
     */
    public static ShortcutStore getShortcutStore(Context context) {
        return store;
    }

    public static List<ShortcutRecord> getChangeListeners(Context context) {
        return changeListeners;
    }

    /**
     * The entries added through the helper, by id.
     */
    public static final class ShortcutStore {
        private final Map<String, ShortcutEntry> shortcuts = new LinkedHashMap<>();

        /**
         * Empties the store only; shortcuts already given to ShortcutManager remain.
         */
        public void removeAllShortcuts() {
            shortcuts.clear();
        }
    }
}
