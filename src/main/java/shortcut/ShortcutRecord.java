package shortcut;

/**
 * A listener of the app's shortcut changes, as ShortcutHelper.getChangeListeners lists them.
 */
public interface ShortcutRecord {
}
