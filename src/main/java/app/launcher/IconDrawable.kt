/*
 * Reports a fixed alpha of 63 (0.25 × 255 = 63.75, truncated) and passes a resolved default color
 * to its base.
 */
package app.launcher

import android.content.Context
import androidx.core.content.ContextCompat

class IconDrawable : BaseWidget {
  private val dimAlpha = .25f
  override fun getAlpha(): Int = (dimAlpha * 255).toInt()

  constructor(
    context: Context,
    iconBackColor: Int = ContextCompat.getColor(context, 2131099763),
  ) : super(context, iconBackColor)
}
