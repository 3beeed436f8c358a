package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.launcher.HiddenItem

open class IconPack(
    context: Context, resources: Resources, packageName: String,
    private val componentDrawables: Map<String, String>,
    private val iconPrefix: String,
    private val iconTheme: String,
    val iconExtension: String,
    val scale: Float
) : BaseIconPack(context, resources, packageName) {

    private var cache: IconComposer? = null

    @Synchronized
    fun composer(size: Int): IconComposer {
        return cache ?: IconComposer(this, size).also {
            cache = it
        }
    }

    fun getIconTheme(): String = iconTheme
    fun getIconPrefix(): String = iconPrefix

    open fun getIcon(info: LauncherActivityInfo, hiddenItem: HiddenItem?): Drawable? {
        val name = componentDrawables[info.componentName.toString()]
        return name?.let { loadDrawableByName(it) }
    }
}
