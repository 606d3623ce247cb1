package android.app.wallpaper

/**
 * Stand-in for the Android 16 class that Robolectric's ShadowWallpaperManager names in its method
 * signatures; SDK 35 lacks it, and without it WallpaperManager can't load in tests.
 */
class WallpaperDescription
