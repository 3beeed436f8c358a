package app.launcher

import android.view.ViewTreeObserver

/**
 * A global layout listener that does nothing.
 */
internal object EmptyGlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
  /**
   * Runs on every layout pass and changes nothing.
   */
  override fun onGlobalLayout() = Unit
}
