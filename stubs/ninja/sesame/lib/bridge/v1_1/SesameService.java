// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1_1;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

import ninja.sesame.lib.bridge.v1.SesameShortcut;
import ninja.sesame.lib.bridge.v1.ShortcutAction;

/** Sesame's service, as the launcher binds to it. */
public interface SesameService extends IInterface {
    String DESCRIPTOR = "ninja.sesame.lib.bridge.v1_1.SesameService";

    List<SesameShortcut> queryShortcuts(String query, int maxCount, String[] types);

    List<SesameShortcut> queryActivityShortcuts(ComponentName activity, int maxCount, String[] types);

    List<SesameShortcut> search(String query, int maxCount, String[] types);

    List<SesameShortcut> quickSearch(String query);

    List<SesameShortcut> suggest(String query, int maxCount);

    Bundle getShortcutUsage(long startDate, long endDate, int maxResults, String[] excludeTypes);

    Intent getLaunchIntent(ShortcutAction action);

    void reportLaunched(ShortcutAction action);

    void syncShortcuts();

    List<String> getIntegratedPackages();

    Bundle getShortcutInfo(SesameShortcut shortcut);

    void updateShortcutIcons(String packageName, Bundle icons);

    void onPackageChanged(String packageName);

    final class Stub {
        private Stub() {}

        /** The service behind [binder] when it runs in this process; Sesame's own protocol is not known here. */
        public static SesameService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof SesameService ? (SesameService) local : null;
        }
    }
}
