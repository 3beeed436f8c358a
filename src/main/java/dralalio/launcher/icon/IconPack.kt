/*
 * Supplies launcher icons from an installed icon pack's resources. getIcon looks up a drawable
 * name for an app component in componentDrawables and loads it through BaseIconPack. loadIconList
 * reads the pack's drawable.xml on the IO dispatcher and emits the flat icon list, then the
 * categories. composer builds one IconComposer for the pack on first use and caches it.
 */
package dralalio.launcher.icon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.xmlpull.v1.XmlPullParser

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

    /**
     * Set once by composer and never cleared, so the pack keeps a single composer for its
     * lifetime.
     */
    private var cache: IconComposer? = null

    /**
     * Synchronized so that two threads making the first call at the same time still build only one
     * composer. Only the first call's size is used; later calls return the cached composer
     * whatever size they pass.
     */
    @Synchronized
    fun composer(size: Int): IconComposer {
        return cache ?: IconComposer(this, size).also {
            cache = it
        }
    }

    fun getIconTheme(): String = iconTheme

    /**
     * Returns null when the pack has no resources or when the lookup throws, for example on an
     * unknown id.
     */
    fun getDrawable(resId: Int): Drawable? = try { resources?.getDrawable(resId, null) } catch (e: Exception) { null }

    /** The pack's icons as its res/xml/drawable.xml lists them: the icons, then the pack's categories. */
    fun loadIconList(): Flow<IconListResult> = flow {
        // When the pack has no resources or no res/xml/drawable.xml, the flow completes without
        // emitting, so a collector must not expect both results.
        val res = resources ?: return@flow
        val xmlId = res.getIdentifier("drawable", "xml", getPackageName())
        if (xmlId == 0) return@flow
        val categories = ArrayList<IconGroup>()
        val icons = ArrayList<IconInfo>()
        val parser = res.getXml(xmlId)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Each item joins the most recently opened category. Items listed before the first
            // category tag appear only in the flat list.
            when (parser.name) {
                "category" -> categories.add(IconGroup(parser.getAttributeValue(null, "title") ?: ""))
                "item" -> {
                    // An item with no drawable attribute is skipped by the continue. A name that
                    // does not resolve in the pack gives id 0 and is dropped on the next line.
                    val id = res.getIdentifier(parser.getAttributeValue(null, "drawable") ?: continue, "drawable", getPackageName())
                    if (id != 0) IconInfo(this@IconPack, id).also { icons.add(it); categories.lastOrNull()?.addIcon(it) }
                }
            }
        }
        // Both lists are emitted only after the whole file has been parsed, so categories already
        // hold their icons when collected.
        emit(IconListResult.Items(icons))
        emit(IconListResult.Categories(categories))
    }.flowOn(Dispatchers.IO)

    sealed class IconListResult {
        class Items(private val items: List<IconInfo>) : IconListResult() { fun getItems() = items }
        class Categories(private val groups: MutableList<IconGroup>) : IconListResult() { fun getCategories() = groups }
    }
    fun getIconPrefix(): String = iconPrefix

    open fun getIcon(info: LauncherActivityInfo, hiddenItem: HiddenItem?): Drawable? {
        // The key is ComponentName.toString(), such as
        // ComponentInfo{com.example/com.example.Main}, so componentDrawables must use that form.
        // An unmapped component gives null.
        val name = componentDrawables[info.componentName.toString()]
        return name?.let { loadDrawableByName(it) }
    }
}
