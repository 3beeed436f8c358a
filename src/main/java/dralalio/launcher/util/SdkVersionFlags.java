/*
 * Computes platform release checks once, when the class is initialized, by comparing the device's
 * API level with each release's level, so callers can read these booleans instead of comparing the
 * API level themselves.
 */
package dralalio.launcher.util;

import android.os.Build;

public class SdkVersionFlags {

    public static final boolean isAtLeastLollipopMr1;
    public static final boolean isAtLeastMarshmallow;
    public static final boolean isAtLeastNougat;
    public static final boolean isAtLeastNougatMr1;
    public static final boolean isAtLeastOreo;
    public static final boolean isAtLeastOreoMr1;
    public static final boolean isAtLeastPie;
    public static final boolean isAtLeastAndroid10;
    public static final boolean isAtLeastAndroid11;

    static {
        // Each flag is true on its own level and on all later ones; for example, on level 28 every
        // flag through isAtLeastPie is true and the last two are false.
        final int SDK = Build.VERSION.SDK_INT;

        isAtLeastLollipopMr1 = SDK >= 22;
        isAtLeastMarshmallow = SDK >= 23;
        isAtLeastNougat = SDK >= 24;
        isAtLeastNougatMr1 = SDK >= 25;
        isAtLeastOreo = SDK >= 26;
        isAtLeastOreoMr1 = SDK >= 27;
        isAtLeastPie = SDK >= 28;
        isAtLeastAndroid10 = SDK >= 29;
        isAtLeastAndroid11 = SDK >= 30;
    }

}
