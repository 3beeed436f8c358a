/*
 * Keeps no state: a logger with a fixed tag is built once at class load, and construction only
 * reads the context's package name.
 */
package com.google.android.play.core.splitinstall;

import android.content.Context;

import com.google.android.play.core.internal.xsOLTBRsQzwPf8qkUg;

public final class JLOFkjOEyVOGegK75YZ7mfznjFNFY {
    static {
        new xsOLTBRsQzwPf8qkUg("SplitInstallInfoProvider");
    }

    public JLOFkjOEyVOGegK75YZ7mfznjFNFY(Context context) {
        context.getPackageName();
    }
}
