/*
 * Exposes a ResizableWidgetCell's cachedIcon as a zero-argument property reference bound to one
 * cell instance.
 */
package app.launcher

import dralalio.launcher.widget.ResizableWidgetCell
import kotlin.jvm.internal.PropertyReference0Impl

// Bound reference to ResizableWidgetCell.cachedIcon
internal class CachedIconProperty(
  receiver: ResizableWidgetCell
) : PropertyReference0Impl(
  receiver,
  ResizableWidgetCell::class.java,
  "cachedIcon",
  "getCachedIcon()Landroid/graphics/drawable/Drawable;",
  0
) {
  /**
   * Casts the stored receiver back to the cell and reads the icon on every call, so it never holds
   * a stale value.
   */
  override fun get(): Any? = (this.receiver as ResizableWidgetCell).cachedIcon
}
