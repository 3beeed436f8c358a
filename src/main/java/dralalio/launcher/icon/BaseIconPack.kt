package dralalio.launcher.icon

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable

/** An icon pack: the package that holds the icons, and that package's resources (none for the launcher's own packs). */
open class BaseIconPack(val context: Context?, val resources: Resources?, private val packageName: String) : IconSource2() {
    open fun getPackageName(): String = packageName

    override val label: String get() = packageName

    /** The pack's drawable of that name, if it has one. */
    @SuppressLint("DiscouragedApi")
    fun loadDrawableByName(name: String): Drawable? {
        val res = resources ?: return null
        val id = res.getIdentifier(name, "drawable", packageName).takeIf { it != 0 } ?: return null
        return try {
            res.getDrawable(id, null)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }
}
