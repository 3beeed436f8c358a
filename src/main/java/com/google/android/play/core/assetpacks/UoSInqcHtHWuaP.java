/*
 * Supplies a new xatTG1Vmv1snc on every call, through either the static or the instance method.
 */
package com.google.android.play.core.assetpacks;

public final class UoSInqcHtHWuaP implements com.google.android.play.core.internal.xAwJy6pzJ1ptmPHpO {
  public static xatTG1Vmv1snc mrmNB15F79oeiqV8FtoMMOXdvKIas() {
    return new xatTG1Vmv1snc();
  }
  
  @Override
  public final Object LRoF8Pzs5b3l6DO() {
    return mrmNB15F79oeiqV8FtoMMOXdvKIas();
  }
}
