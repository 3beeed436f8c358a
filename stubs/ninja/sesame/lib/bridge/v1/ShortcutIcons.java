// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.Process;

import ninja.sesame.lib.bridge.v1.access.RelayActivity;

/** The launcher's app shortcuts as Sesame sees them: icon URIs, and intents that relay back here. */
public final class ShortcutIcons {
    private ShortcutIcons() {}

    public static String[] buildIconUris(Context context, ShortcutInfo[] shortcuts, String packageName) {
        if (Contract.authority == null) return null;
        String[] uris = new String[shortcuts.length];
        for (int i = 0; i < shortcuts.length; i++) {
            uris[i] = new Uri.Builder().scheme("content").authority(Contract.authority).appendPath("icon")
                    .appendQueryParameter("package", shortcuts[i].getPackage())
                    .appendQueryParameter("id", shortcuts[i].getId()).build().toString();
        }
        return uris;
    }

    public static String[] buildIntentUris(Context context, ShortcutInfo[] shortcuts) {
        String[] uris = new String[shortcuts.length];
        for (int i = 0; i < shortcuts.length; i++) {
            uris[i] = new Intent("ninja.sesame.lib.bridge.v1.action.RELAY")
                    .setClass(context, RelayActivity.class)
                    .putExtra("relay_type", "shortcutInfo")
                    .putExtra("package", shortcuts[i].getPackage())
                    .putExtra("shortcutId", shortcuts[i].getId())
                    .toUri(Intent.URI_INTENT_SCHEME);
        }
        return uris;
    }

    /** Starts the app shortcut that a relay intent names; false when it can't. */
    public static boolean handleRelay(Context context, Intent intent) {
        String packageName = intent.getStringExtra("package");
        String shortcutId = intent.getStringExtra("shortcutId");
        if (packageName == null || shortcutId == null) return false;
        try {
            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcherApps.startShortcut(packageName, shortcutId, null, null, Process.myUserHandle());
            return true;
        } catch (RuntimeException e) {
            Logger.logError(e);
            return false;
        }
    }
}
