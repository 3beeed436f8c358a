package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import android.view.WindowInsets

// Moves the view's top padding to the system window's top inset.
internal object InsetsPaddingCallback : (View, WindowInsets, Rect, Rect) -> Unit {

    override fun invoke(view: View, windowInsets: WindowInsets, initialPadding: Rect, initialMargin: Rect) {
        // Only the top padding changes; the other sides keep their current values, and neither
        // initial rect is read.
        val originalPaddingTop = windowInsets.systemWindowInsetTop
        view.setPadding(view.paddingLeft, originalPaddingTop, view.paddingRight, view.paddingBottom)
    }
}
