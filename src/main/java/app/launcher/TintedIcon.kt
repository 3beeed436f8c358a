package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable

/** [icon] drawn at [scale] of its bounds, centred: the settings dialogs' row icons. */
class TintedIcon(icon: Drawable?, scale: Float) : InsetDrawable(icon, (1f - scale) / 2f)

/** The drawable [id] in the theme's icon colour. */
fun Context.getContextColor(id: Int): Drawable? = tinted(id)
