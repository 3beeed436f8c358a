package app.launcher

import android.content.Context

class IconDrawable : BaseWidget {
  private val dimAlpha = .25f
  override fun getAlpha(): Float = dimAlpha

  constructor(
    context: Context,
    iconBackColor: Int = getColorCompat(context, 2131099763),
  ) : super(context, iconBackColor)
}
