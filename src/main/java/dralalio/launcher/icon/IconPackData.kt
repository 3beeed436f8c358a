/*
 * Loads icon-pack resources from another package's Resources, fetching drawables by id or name and
 * streaming an XML listing of categories and items as a Flow. loadIconList parses that XML on the
 * IO dispatcher. It wraps each item in an IconInfo tied back to this object and groups it under
 * the latest category tag. The private resolvers turn attribute strings into resource ids and
 * titles. Collectors get item batches first and the category list last.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.launcher.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.xmlpull.v1.XmlPullParser

open class IconPackData(protected val context: Context, val resources: Resources, val packageName: String) {

    /**
     * Resolves with no theme. A missing resource yields null quietly, and any other failure is
     * logged and yields null.
     */
    fun loadDrawable(i: Int) =
        try {
            resources.getDrawable(i, null)
        } catch (e: Resources.NotFoundException) {
            null
        } catch (e: Exception) {
            e.logError()
            null
        }

    /**
     * getIdentifier returns 0 for an unknown name, so 0 maps to null instead of a lookup.
     */
    fun loadDrawableByName(s: String) =
        try {
            resources.getIdentifier(s, "drawable", packageName)
        } catch (e: Exception) {
            e.logError()
            0
        }.let { if (it != 0) loadDrawable(it) else null }

    fun loadIconList(): Flow<IconListResult> = flow {
        try {
            // Without a parser the flow ends with nothing emitted.
            val parser = IconPackChooser.findXmlParser(context, resources, packageName, "drawable") ?: return@flow
            // Stays null until the first category tag, so items listed before it join no group.
            var category: IconGroup? = null
            val categories: MutableList<IconGroup> = mutableListOf()
            val icons: MutableList<IconInfo> = mutableListOf()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name ?: continue) {
                    "category" -> IconGroup(parser.getAttributeValue(null, "title").let { resolveString(resources, it) }).also {
                        category = it
                        categories.add(it)
                    }

                    "item" -> parser.getAttributeValue(null, "drawable").let { resolveResourceId(resources, it) }
                        .takeIf { it != 0 }
                        ?.let {
                            IconInfo(this@IconPackData, it).also {
                                category?.addIcon(it)
                                icons.add(it)
                                // When the buffer reaches 1001 items, a copy is emitted and the
                                // buffer cleared, so large packs arrive in batches.
                                if (icons.size > 1000) {
                                    emit(IconListResult.Items(ArrayList(icons)))
                                    icons.clear()
                                }
                            }
                        }
                }
            }

            // The last batch is emitted even if empty, followed by the categories once. An
            // exception ends the flow after logging, with no Categories result.
            emit(IconListResult.Items(ArrayList(icons)))
            emit(IconListResult.Categories(categories))

        } catch (e: Exception) {
            e.logError()
        }
    }.flowOn(Dispatchers.IO)

    sealed class IconListResult {
        class Items(val items: List<IconInfo>) : IconListResult()
        class Categories(val categories: List<IconGroup>) : IconListResult()
    }

    // Falls back to a drawable lookup by name when s is not a reference
    private fun resolveResourceId(resources: Resources, s: String?): Int {
        var id = 0
        if (s != null) {
            try {
                // A failed check throws IllegalStateException, which the name fallback below
                // handles, as does a failed parts check. substring(1) drops the leading character,
                // so "@123" gives id 123.
                check(s.contains("@"))
                val ref = s.substring(1)
                try {
                    id = ref.toInt()
                } catch (e: NumberFormatException) {
                    val parts = ref.split(*charArrayOf()).dropLastWhile { it.isEmpty() }
                    check(parts.size >= 2)

                    id = resources.getIdentifier(parts[1], parts[0], packageName)
                }
            } catch (e: IllegalStateException) {
                id = resources.getIdentifier(s, "drawable", packageName)
            }
        }
        return id
    }

    private fun resolveString(resources: Resources, s: String?): String? {
        try {
            // Plain text and null come back unchanged.
            if (!(s?.contains("@") ?: false)) return s
            val ref = s!!.substring(1)
            try {
                return resources.getString(ref.toInt())
            } catch (e: NumberFormatException) {
                // For "@string/title" the parts are [string, title], looked up as name title of
                // type string.
                val parts = ref.split('/').dropLastWhile { it.isEmpty() }
                check(parts.size >= 2)
                return resources.getIdentifier(parts[1], parts[0], packageName).let { resources.getString(it) }
            } catch (e: Resources.NotFoundException) {
                val parts = ref.split(*charArrayOf()).dropLastWhile { it.isEmpty() }
                check(parts.size >= 2)
                return resources.getIdentifier(parts[1], parts[0], packageName).let { resources.getString(it) }
            }
        } catch (e: Exception) {
            // Any failure keeps the raw attribute text as the title.
            return s
        }
    }

}
