// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

import android.content.Context;
import android.content.SharedPreferences;

/** The integration's own preferences. */
public final class Prefs {
    private Prefs() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sesame_lib_bridge", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
