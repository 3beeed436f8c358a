/*
 * Handles the remote callback of a Play review request: when it fires, it calls a method on an
 * object held by the stored manager and then logs the callback's name through the stored logger.
 */
package com.google.android.play.core.review;

import android.os.Bundle;

import com.google.android.play.core.internal.xsOLTBRsQzwPf8qkUg;
import com.google.android.play.core.tasks.ozkMhWNR1yCRaWCzfiVdBQuuMD;

/**
 * Listens to a Play in-app review flow.
 */
class OEN6ROSH9kTqyd5VeW<T> extends com.google.android.play.core.internal.vjFMu4rrSFDxGV3Nh8DCL8tMeluB {
    final HvJno8sSfzUC2fm7DjoSfa3 qcZmAGsKKuSHUh8P0aMxFCKs1AHO;
    final xsOLTBRsQzwPf8qkUg mrmNB15F79oeiqV8FtoMMOXdvKIas;
    final ozkMhWNR1yCRaWCzfiVdBQuuMD<T> lMZsoL1Od45zQy0moGtxwW;

    OEN6ROSH9kTqyd5VeW(HvJno8sSfzUC2fm7DjoSfa3 manager, xsOLTBRsQzwPf8qkUg logger, ozkMhWNR1yCRaWCzfiVdBQuuMD completionSource) {
        this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = manager;
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas = logger;
        this.lMZsoL1Od45zQy0moGtxwW = completionSource;
    }

    @Override
    public void CajjxtrBxeG79iy8JVX7OkR9TBBML(Bundle state) {
        // The manager-side call runs first and logging second, and the incoming Bundle is not read
        // by this override.
        this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.mrmNB15F79oeiqV8FtoMMOXdvKIas.lMZsoL1Od45zQy0moGtxwW();
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas.LRoF8Pzs5b3l6DO("onGetLaunchReviewFlowInfo");
    }
}
