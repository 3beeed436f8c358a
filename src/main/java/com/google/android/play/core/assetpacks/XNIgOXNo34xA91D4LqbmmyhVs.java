/*
 * Handles the reply to a keep-alive call. After the base handling, it clears the service's
 * MuQvSdvHIem0OabHX4Oa flag, then calls the service's qcZmAGsKKuSHUh8P0aMxFCKs1AHO() when the
 * reply asks for it.
 */
package com.google.android.play.core.assetpacks;

import android.os.Bundle;

final class XNIgOXNo34xA91D4LqbmmyhVs extends uq20O3tmNc<Void> {

  final MFOwyuHztsTDSvVgoLbH qcZmAGsKKuSHUh8P0aMxFCKs1AHO;

  XNIgOXNo34xA91D4LqbmmyhVs(final MFOwyuHztsTDSvVgoLbH keepAliveService, final com.google.android.play.core.tasks.ozkMhWNR1yCRaWCzfiVdBQuuMD taskSource) {
    super(keepAliveService, taskSource);
    this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = keepAliveService;
  }

  @Override
  public final void HHJgtMw9VlWzOirpkUt76XgFGLdE(final Bundle bundle, final Bundle extras) {
    super.HHJgtMw9VlWzOirpkUt76XgFGLdE(bundle, extras);
    // Atomically switches the flag from true to false; if it was already false, that is only
    // logged.
    if (qcZmAGsKKuSHUh8P0aMxFCKs1AHO.MuQvSdvHIem0OabHX4Oa.compareAndSet(true, false) == false) {
      MFOwyuHztsTDSvVgoLbH.ah39bBdunb9Eg0We11f8PED.MuQvSdvHIem0OabHX4Oa("Expected keepingAlive to be true, but was false.");
    }
    // A missing key reads as false.
    if (bundle.getBoolean("keep_alive") == true) {
      qcZmAGsKKuSHUh8P0aMxFCKs1AHO.qcZmAGsKKuSHUh8P0aMxFCKs1AHO();
    }
  }
}
