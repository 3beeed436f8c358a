package android.app.wallpaper;

/**
 * Test-only stand-in: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in
 * its method signatures, and the SDK 35 jar does not hold it; without it WallpaperManager cannot
 * load under Robolectric. Nothing creates or uses one.
 */
public final class WallpaperDescription {
}
