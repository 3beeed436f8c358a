// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

import android.util.Log;

/** The integration's log. */
public final class Logger {
    private static final String TAG = "SesameBridge";

    private Logger() {}

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void warn(Throwable throwable, String format, Object... args) {
        Log.w(TAG, String.format(format, args), throwable);
    }
}
