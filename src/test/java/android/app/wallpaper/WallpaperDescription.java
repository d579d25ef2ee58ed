package android.app.wallpaper;

/**
 * Stand-in for the Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * signatures; SDK 35 lacks it, and without it WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}
