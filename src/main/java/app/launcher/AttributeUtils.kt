package app.launcher

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import android.util.TypedValue
import java.util.Locale

/** Reads resources and theme attributes, and applies the locale that the user forces. */
object AttributeUtils {
    @Suppress("DEPRECATION")
    fun setLocale(resources: Resources, locale: Locale) {
        Locale.setDefault(locale)
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    fun getDimension(context: Context, id: Int): Float = context.resources.getDimension(id)

    fun getDimensionPixelSize(context: Context, id: Int): Int = context.resources.getDimensionPixelSize(id)

    fun getBoolean(context: Context, attr: Int): Boolean {
        val value = TypedValue()
        return context.theme.resolveAttribute(attr, value, true) && value.data != 0
    }
}

/** The colour that the theme's attribute [attr] names. */
fun resolveColor(context: Context, attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
}

fun resolveDimension(context: Context, id: Int): Float = AttributeUtils.getDimension(context, id)

/** The drawable [res] tinted with the theme's primary text colour. */
fun Context.tinted(res: Int): Drawable? =
    ContextCompat.getDrawable(this, res)?.mutate()?.apply { setTint(resolveColor(this@tinted, android.R.attr.textColorPrimary)) }

/** The colour of the theme's attribute [attr] in the dialog's activity. */
fun dralalio.launcher.ui.BaseActivity.resolveThemeColor(attr: Int): Int = resolveColor(this, attr)
