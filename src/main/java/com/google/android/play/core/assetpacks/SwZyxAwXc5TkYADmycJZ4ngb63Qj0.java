/*
 * Builds a new fWwKPhIJPc8GluD9jX from four injected providers each time LRoF8Pzs5b3l6DO is
 * called. The first and fourth providers are asked for their values at that moment, and those
 * values are cast to WoAQ4JQ5icy4YvmW6EkMtrCo and xatTG1Vmv1snc. The second and third providers
 * are not called here; each is passed on, wrapped by ApeoUvd8znXLx48iPyn8z8Y4WKeF.
 */
package com.google.android.play.core.assetpacks;

public final class SwZyxAwXc5TkYADmycJZ4ngb63Qj0 implements com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO {
  private final com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<WoAQ4JQ5icy4YvmW6EkMtrCo> mrmNB15F79oeiqV8FtoMMOXdvKIas;
  private final com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<cCsPFy2zsAePWyT5RnWdyinPON> lMZsoL1Od45zQy0moGtxwW;
  private final com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<xHsSHqAwThW6> qcZmAGsKKuSHUh8P0aMxFCKs1AHO;
  private final com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<xatTG1Vmv1snc> LRoF8Pzs5b3l6DO;
  
  public SwZyxAwXc5TkYADmycJZ4ngb63Qj0(com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<WoAQ4JQ5icy4YvmW6EkMtrCo> firstProvider, com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<cCsPFy2zsAePWyT5RnWdyinPON> secondProvider, com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<xHsSHqAwThW6> thirdProvider, com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO<xatTG1Vmv1snc> fourthProvider) {
    this.mrmNB15F79oeiqV8FtoMMOXdvKIas = firstProvider;
    this.lMZsoL1Od45zQy0moGtxwW = secondProvider;
    this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = thirdProvider;
    this.LRoF8Pzs5b3l6DO = fourthProvider;
  }
  
  @Override
  public final Object LRoF8Pzs5b3l6DO() {
    // Runs on every call, so no result is kept between calls; the cast below throws
    // ClassCastException if this provider returns another type.
    Object service = mrmNB15F79oeiqV8FtoMMOXdvKIas.LRoF8Pzs5b3l6DO();
    // Passes the provider itself rather than its value, so this method never obtains the second
    // dependency.
    com.google.android.play.core.internal.QAgeCGYBtoomrb00 secondValue = com.google.android.play.core.internal.ApeoUvd8znXLx48iPyn8z8Y4WKeF.lMZsoL1Od45zQy0moGtxwW(lMZsoL1Od45zQy0moGtxwW);
    com.google.android.play.core.internal.QAgeCGYBtoomrb00 thirdValue = com.google.android.play.core.internal.ApeoUvd8znXLx48iPyn8z8Y4WKeF.lMZsoL1Od45zQy0moGtxwW(qcZmAGsKKuSHUh8P0aMxFCKs1AHO);
    Object fourth = LRoF8Pzs5b3l6DO.LRoF8Pzs5b3l6DO();
    return new fWwKPhIJPc8GluD9jX((WoAQ4JQ5icy4YvmW6EkMtrCo) service, secondValue, thirdValue, (xatTG1Vmv1snc) fourth);
  }
}
