/*
 * Lists the installed icon-pack apps, keeps the chosen pack stored in the icon manager valid as
 * apps and purchase state change, and parses a pack's appfilter XML into an IconPack. The chooser
 * registers as a model change listener and a purchase listener when it is built, and either
 * callback may clear the selected pack. The dialog list starts from loadIconPackEntries, is
 * checked against the current selection, and then gets tilde-named extra entries. The companion's
 * loader reads a compiled xml resource or an asset and collects component-to-drawable pairs, the
 * back, upon and mask ids, and a scale.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml
import app.launcher.AppItem
import app.launcher.FilteredListObserver
import app.launcher.ItemInfo
import app.launcher.logError
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException

class IconPackChooser(internal val host: LauncherComponent) : FilteredListObserver(), PurchaseStateStore.PurchaseStateListener {

    internal val context: Context = host.context
    internal val prefs: AdaptiveIconManager = host.iconManager

    init {
        host.shareModel.changeListeners.add(this)
        host.purchaseManager.addPurchaseStateListener(this, true)
    }

    fun applyIcon(item: ItemInfo, iconPack: IconPack) {
        host.modelManager.setScreen(SelectCustomIconScreen(host, iconPack, item), true)
    }

    fun applyDefault(item: ItemInfo) {
        setCustomIcon(item, null)
    }

    override fun onItemsChanged(items: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>) {
        prefs.iconPackPackage?.let {
            if(added.isNotEmpty()) containsPackage(it, added)
            // Fall back to no icon pack when the selected pack was removed
            if(removed.isNotEmpty() && containsPackage(it, removed)) {
                // This runs only when a removed item is an AppItem whose container package equals
                // the selected pack, so uninstalling an unrelated app keeps the selection.
                prefs.setIconPack(host,  null)
            }
        }
    }

    override fun onPurchaseStateChanged(flags: PurchaseFlags) {
        // A purchase change reloads the installed packs so the selection is checked again. A
        // pro-only pack is dropped once the flags are not enabled, and a pack that is no longer
        // installed is dropped as well.
        selectCurrentPack(loadIconPackEntries(), prefs.iconPackPackage)
    }

    /**
     * The stored label is read each time, and the default-icons string is used when no label was
     * saved.
     */
    val iconPackLabel: String get() = host.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null) ?: context.getString(R.string.filter_icons_default)

    fun showIconPackDialog(item: ItemInfo? = null) {
        val items = loadIconPackEntries()
        val current = prefs.iconPackPackage
        selectCurrentPack(items, current)
        // The default entry is offered in the global chooser, where item is null, or for an app
        // while a pack is selected. For a non-app item, or an app with no pack chosen, it is left
        // out.
        if(item == null || (item is AppItem && current != null)) {
            items.add(0, IconPackInfo(ICON_PACK_DEFAULT, context.getString(
                if(item == null) R.string.filter_icons_default
                else R.string.action_apply_icon_apply_default_icon)))
        }
        if(item != null && item.isDragging()) {
            // This is inserted at index 0 after the default entry, so for a dragged item it ends
            // up at the top of the list.
            items.add(0, IconPackInfo(ICON_PACK_RESET, context.getString(R.string.action_apply_icon_apply_icon)))
        }
        items.add(IconPackInfo(ICON_PACK_MORE, context.getString(R.string.action_more)))
        // When no pack is chosen, the default id is passed as the current one, so the dialog
        // always has a current key.
        IconPackDialogFactory(host, items, this, item, current ?: ICON_PACK_DEFAULT).openIconPackDialog()
    }

    fun setCustomIcon(item: ItemInfo, source: IconSource2?) {
        host.launch(block = SetCustomIconCoroutine(this, source, item))
    }

    fun openGetMoreIconPacks() {
        host.dialogManager.show(GetMoreIconPacksAction)
    }

    private fun loadIconPackEntries(): MutableList<IconPackInfo> {
        // Entries are gathered in a set and then sorted by label, so the final order does not
        // depend on the order of the intent queries.
        val packages = HashSet<IconPackInfo>()
        val pm = context.packageManager
        val packIntents: MutableList<ResolveInfo> = ArrayList()
        for (filter in context.resources.getStringArray(R.array.icon_pack_filter)) {
            packIntents.addAll(pm.queryIntentActivities(Intent(filter), PackageManager.GET_META_DATA))
        }
        for (packInfo in packIntents) {
            val packageName = packInfo.activityInfo.packageName
            try {
                // If the package disappears between the query and this lookup,
                // NameNotFoundException skips it. Packs with an empty label are left out too.
                val label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA))
                if (!TextUtils.isEmpty(label)) {
                    packages.add(IconPackInfo(packageName, label.toString()))
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
        }
        return packages.toMutableList().apply {
            sortWith(LabelComparator)
            // The system entry is added after sorting, so it stays first whatever its label is.
            add(0, IconPackInfo(ICON_PACK_SYSTEM, context.getString(R.string.filter_icons_system), true))
        }
    }

    private object LabelComparator : Comparator<IconPackInfo> {
        override fun compare(l: IconPackInfo, r: IconPackInfo): Int {
            // A null label counts as an empty string, so unlabeled entries sort before labeled
            // ones.
            return (l.label ?: "").compareTo(r.label ?: "")
        }
    }

    private fun selectCurrentPack(items: List<IconPackInfo>, packPackage: String?) {
        packPackage?.let {
            // Reset when the pack is gone or needs a purchase that was not made
            if(items.firstOrNull { p -> p.packageName == it }?.let { p -> p.isProOnly && !host.purchaseManager.getPurchaseFlags().enabled } != false) {
                prefs.setIconPack(host,  null)
            }
        }
    }

    private fun containsPackage(packageName: String, items: List<ItemInfo>): Boolean {
        return items.any { item -> item is AppItem && item.getContainer().packageName == packageName }
    }

    companion object {
        /**
         * These ids are wrapped in tildes so they stand apart from the package names that fill the
         * rest of the list.
         */
        private const val ICON_PACK_RESET = "~reset~"
        private const val ICON_PACK_DEFAULT = "~none~"
        private const val ICON_PACK_SYSTEM = "~dots~"
        private const val ICON_PACK_MORE = "~more~"

        @Throws(IOException::class, XmlPullParserException::class)
        fun loadIconPack(context: Context, packageName: String): IconPack? {
            val applicationResources = getPackageResources(context, packageName)
            if (applicationResources != null) {
                val parser = openXmlResource(context, applicationResources, packageName, "appfilter")
                val iconsMap: ArrayMap<String, String> = ArrayMap<String, String>()
                var iconBackId: String? = null
                var iconUponId: String? = null
                var iconMaskId: String? = null
                var iconResScale = 1f
                // A null parser skips the loop, but an IconPack is still returned with an empty
                // map, empty ids and a scale of 1.
                while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG) {
                        val tag = parser.name ?: continue
                        // Each tag is parsed inside its own catch, so a bad entry is skipped
                        // without ending the parse. An example is a scale tag whose factor is
                        // missing or not numeric.
                        try {
                            when (tag) {
                                "iconback" -> {
                                    iconBackId = readIconAttribute(parser)
                                }
                                "iconupon" -> {
                                    iconUponId = readIconAttribute(parser)
                                }
                                "iconmask" -> {
                                    iconMaskId = readIconAttribute(parser)
                                }
                                "scale" -> {
                                    iconResScale = parser.getAttributeValue(null, "factor").toFloat()
                                }
                                "item" -> {
                                    val icon = parser.getAttributeValue(null, "drawable")
                                    val component = parser.getAttributeValue(null, "component")
                                    if (icon != null && component != null) {
                                        // A later item for the same component overwrites the
                                        // earlier drawable.
                                        iconsMap[component] = icon
                                    }
                                }
                            }
                        } catch (_: Exception) { }
                    }
                }
                // Missing back, upon or mask ids become empty strings rather than null.
                return IconPack(context, applicationResources, packageName, iconsMap, iconBackId ?: "", iconUponId ?: "", iconMaskId ?: "", iconResScale)
            }
            return null
        }

        private fun readIconAttribute(parser: XmlPullParser): String? {
            // The first attribute present wins, checked in the order img, img0, img1, img2, img3.
            return parser.getAttributeValue(null, "img") ?:
                   parser.getAttributeValue(null, "img0") ?:
                   parser.getAttributeValue(null, "img1") ?:
                   parser.getAttributeValue(null, "img2") ?:
                   parser.getAttributeValue(null, "img3")
        }

        fun getPackageResources(context: Context, packageName: String): Resources? {
            var result: Resources? = null
            try {
                // Any failure leaves the result null, and loadIconPack then returns null.
                result = context.packageManager.getResourcesForApplication(packageName)
            } catch (_: Exception) { }
            return result
        }

        fun openXmlResource(context: Context, res: Resources, packageName: String, name: String): XmlPullParser? {
            try {
                // getIdentifier returns 0 when the pack has no compiled xml resource with this
                // name.
                val ident = res.getIdentifier(name, "xml", packageName)
                if (ident != 0) {
                    return context.packageManager.getXml(packageName, ident, null)
                } else {
                    // Packs without a compiled xml resource ship it as an asset
                    val parser = XmlPullParserFactory.newInstance().newPullParser()
                    // A missing asset throws IOException, which is logged below.
                    // NameNotFoundException is dropped silently, and both failure paths end in the
                    // null return.
                    val inputStream = res.assets.open("$name.xml")
                    parser.setInput(inputStream, Xml.Encoding.UTF_8.toString())
                    return parser
                }
            } catch (_: PackageManager.NameNotFoundException) {
            } catch (e: IOException) {
                e.logError()
            } catch (e: XmlPullParserException) {
                e.logError()
            }
            return null
        }
    }
}
