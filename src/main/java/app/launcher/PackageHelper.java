/*
 * Wraps a Context to answer package questions: whether a uid owns a package, package and
 * application info, app labels, permission checks and whether the binder caller is an instant app.
 * Every method reads from the Context given at construction, and none keeps state of its own. The
 * lookup methods pass PackageManager's NameNotFoundException straight through.
 */
package app.launcher;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

public class PackageHelper {

    private final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    @TargetApi(19)
    public final boolean doesUidOwnPackage(int uid, String packageName) {
        // From KitKat on, checkPackage throws SecurityException when the uid does not own the
        // package, so returning normally means true.
        if (com.google.android.gms.common.util.PlatformVersion.isAtLeastKitKat()) {
            try {
                ((AppOpsManager) context.getSystemService("appops")).checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            // On older versions the uid's package list is scanned instead. A null package name or
            // a null list, as for an unknown uid, falls through to false.
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if ((packageName != null) && (packagesForUid != null)) {
                for (int i = 0; i < packagesForUid.length; i++) {
                    if (packageName.equals(packagesForUid[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean isInstantAppCaller() {
        // When the binder caller is this same process, this app itself is checked through
        // InstantApps.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return com.google.android.gms.common.wrappers.InstantApps.isInstantApp(context);
        }

        // Before O there is no lookup by calling uid, so the result is false; a null name for the
        // uid also gives false.
        if (com.google.android.gms.common.util.PlatformVersion.isAtLeastO()) {
            String nameForUid = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (nameForUid != null) {
                return context.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }

    // Always requests signatures (64); both int arguments are ignored.
    public final PackageInfo getPackageSignatures(String packageName, int flags, int reserved)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 64);
    }

    public ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public int checkPermission(String permission) {
        // Grants if either the current binder caller or this process holds the permission, and
        // returns a PackageManager permission constant.
        return context.checkCallingOrSelfPermission(permission);
    }

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up ApplicationInfo with no flags only to pass it to getApplicationLabel, and
        // throws NameNotFoundException if the package is absent.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public final String[] getPackagesForUid2(int uid) {
        return context.getPackageManager().getPackagesForUid(uid);
    }

}
