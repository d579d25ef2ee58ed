/*
 * Mutable data of one dynamic shortcut; entries rebuilt from ShortcutManager on API 25 and later
 * have a null icon.
 */
package shortcut;

import android.content.Context;
import android.content.Intent;

import androidx.core.graphics.drawable.IconCompat;

/**
 * One web shortcut of the home screen.
 */
public class ShortcutEntry {
    public Context context;
    public String id;
    public CharSequence shortLabel;
    public CharSequence longLabel;
    public IconCompat icon;
    public Intent[] intents;
}
