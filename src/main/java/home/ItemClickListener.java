/*
 * Handles taps on the home grid: the tapped slot's AppEntry decides between starting an installed
 * app's launch activity and replaying a web shortcut's intents. Web items are looked up again
 * through ShortcutHelper by id, so their intents come from the shortcut records, not from the
 * entry.
 */
package home;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.co.quarorex.bcdmhome.MainActivity;
import shortcut.ShortcutEntry;
import shortcut.ShortcutHelper;

/**
 * Starts the app or opens the web shortcut of the tapped grid item. An empty slot does nothing.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    private final MainActivity mainActivity;

    public ItemClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the slot from the grid's adapter; a null here is an empty slot and the tap is
        // dropped.
        AppEntry entry = (AppEntry) parent.getItemAtPosition(position);
        if (entry == null) {
            return;
        }
        if ("web-shortcut".equals(entry.launchTarget)) {
            // Compares the entry id with each current dynamic shortcut; if none matches, the tap
            // does nothing.
            for (ShortcutEntry shortcut : ShortcutHelper.getDynamicShortcuts(mainActivity.getApplicationContext())) {
                if (shortcut.id.equals(entry.id)) {
                    mainActivity.startActivities(shortcut.intents);
                    return;
                }
            }
        } else {
            // Null when the package is missing or has no launcher activity, and then nothing
            // starts.
            Intent launchIntent = mainActivity.packageManager.getLaunchIntentForPackage(entry.launchTarget);
            if (launchIntent != null) {
                mainActivity.startActivity(launchIntent);
            }
        }
    }
}
