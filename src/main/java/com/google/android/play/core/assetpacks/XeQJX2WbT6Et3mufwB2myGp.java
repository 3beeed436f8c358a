/*
 * Holds one BE7ul87rf0GdRLSQlfHDCcRJ2 instance, created at class initialization and shared by all
 * callers.
 */
package com.google.android.play.core.assetpacks;

final class XeQJX2WbT6Et3mufwB2myGp {
  static final BE7ul87rf0GdRLSQlfHDCcRJ2 mrmNB15F79oeiqV8FtoMMOXdvKIas = new BE7ul87rf0GdRLSQlfHDCcRJ2();
}
