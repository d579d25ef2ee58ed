/*
 * Plain holder for one grid slot, its public fields set directly; the adapter and click listener
 * treat a null in its place as an empty slot.
 */
package home;

import android.graphics.drawable.Drawable;

/**
 * One item of the home grid: an installed app or a web shortcut. A null entry is an empty slot.
 */
public class AppEntry {
    // the app's label, or the shortcut's long label
    public CharSequence label;
    // the package name, or the shortcut id "id{order}"
    public String id;
    public Drawable icon;
    // the package to launch, or "web-shortcut"
    public String launchTarget;
}
