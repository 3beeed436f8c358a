/*
 * Keeps a view clear of the bottom system window area by copying the window's bottom system inset
 * into the view's bottom margin each time it is invoked.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import kotlin.jvm.functions.Function4

internal object BottomInsetMarginApplier : Function4<View, WindowInsets, Rect, Rect, Unit> {
  override fun invoke(
    contentView: View,
    windowInsets: WindowInsets,
    systemInsetsBeforePadding: Rect,
    largestInsetBeforePadding: Rect,
  ) {
    val insets = windowInsets.systemWindowInsetBottom
    (contentView.layoutParams as ViewGroup.MarginLayoutParams).apply {
      // Reassigning layoutParams afterward makes the view apply the new margin; the cast needs a
      // parent supplying MarginLayoutParams.
      bottomMargin = insets
    }.also { contentView.layoutParams = it }
  }
}
