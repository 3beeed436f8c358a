package dralalio.launcher.icon

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.dialog.SelectionDialog
import app.launcher.AppItem
import androidx.core.content.ContextCompat
import app.launcher.ItemInfo
import app.launcher.ScaledDrawable
import app.launcher.logEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.launcher.qcvuFg3HzB65uZa4
import dralalio.launcher.dialog.ActionDialog

/** Builds and shows the icon-pack selection dialog for a given [IconPackInfo] list. */
class IconPackDialogFactory(
    internal val host: ServiceLocator,
    internal val items: List<IconPackInfo>,
    private val iconPicker: IconPackChooser,
    val target: ItemInfo?,
    val defaultPackage: String,
) {
    private val context = host.context
    private val packageManager = context.packageManager
    private val iconCache = host.iconPackManager.iconCache

    private class ItemListBuilder(
        private val factory: IconPackDialogFactory,
    ) : SelectionDialog.ItemListBuilder<IconPackInfo>(factory.host) {
        override fun getItemList(): List<IconPackInfo> = factory.items

        override fun bindItem(holder: SelectionDialog.ViewHolder, item: IconPackInfo) {
            // Icons are loaded lazily, off the main thread
            holder.loadIcon { factory.loadDrawable(item) }
            holder.setChecked(item.packageName == factory.defaultPackage)
        }

        override fun onItemClick(item: IconPackInfo) {
            if (item.packageName == "~dots~") {
                factory.showIconPackDialog(item, factory.target)
            } else {
                factory.applyIconSelection(item, factory.target)
            }
        }
    }

    private fun showIconPackDialog(iconPack: IconPackInfo, itemInfo: ItemInfo?) {
        val dotsIconPack = DotsIconPack(context)
        require(iconPack.packageName == "~dots~")
        host.dialogManager.show {
            positiveAction {
                val iconResources: ScaledDrawable? = getScaledDrawable(dotsIconPack)
                if (iconResources != null) {
                    host.iconPackManager.applyIcon(itemInfo, iconResources)
                    applyIconSelection(iconPack, itemInfo)
                }
                openIconPackDialog()
            }
            negativeAction {
                openIconPackDialog()
            }
        }
    }

    internal fun applyIconSelection(iconPack: IconPackInfo, itemInfo: ItemInfo?) {
        if (iconPack.packageName == "~more~") {
            iconPicker.openGetMoreIconPacks()
            return
        }
        if (itemInfo == null) {
            host.iconPackManager.applySelection(host, if (iconPack.packageName == "~none~") null else iconPack)
            return
        }
        val packageName = iconPack.packageName
        if (packageName == "~reset~") {
            iconPicker.applyDefault(itemInfo)
            host.preferences.logEvent("reset_custom_icon")
        } else if (packageName == "~none~") {
            iconPicker.applyIconPack(itemInfo, NoIconPack.NONE)
        } else {
            val resources = IconPackChooser.findResources(host.context, packageName)
            if (resources != null) {
                var eventName = "custom_icon_different_pack"
                if (packageName == defaultPackage) {
                    eventName = "custom_icon_default_pack"
                }
                host.preferences.logEvent(eventName)
                iconPicker.applyIcon(itemInfo, IconResources(host.context, resources, packageName))
            } else if (packageName == defaultPackage && (itemInfo is AppItem)) {
                if (itemInfo.isDragging) {
                    iconPicker.applyDefault(itemInfo)
                    host.preferences.logEvent("reset_custom_icon")
                }
            } else {
                iconPicker.applyIconPack(itemInfo, PackageIconPack(packageName))
            }
        }
    }

    /** Wraps a built-in icon with the dialog's standard colors. */
    private fun tintedDrawable(context: Context, drawable: Drawable): Drawable =
        ScaledDrawable(
            context = context,
            src = drawable,
            dstPadding = ContextCompat.getColor(context, R.color.primaryColor),
            srcColor = ContextCompat.getColor(context, R.color.secondaryColor)
        )

    /** Shows the icon-pack selection list dialog. */
    fun openIconPackDialog() {
        host.dialogManager.replaceCurrent(SelectionDialog(host, ItemListBuilder(this)))
    }

    /** Loads the drawable for the given icon pack item on the IO dispatcher. */
    suspend fun loadDrawable(info: IconPackInfo): Drawable? = withContext(Dispatchers.IO) {
        val packageName: String = info.packageName
        val drawable: Drawable? = when (packageName) {
            "~more~" -> ContextCompat.getDrawable(context, R.drawable.ic_allapps).let { d ->
                tintedDrawable(context, d)
            }
            "~reset~" -> ContextCompat.getDrawable(context, R.drawable.empty_cell).let { d ->
                tintedDrawable(context, d)
            }
            "~dots~" -> ContextCompat.getDrawable(context, R.drawable.available_dot).let { d ->
                ScaledDrawable(
                    context = context,
                    src = d,
                    srcColor = ContextCompat.getColor(context, R.color.secondaryColor),
                    srcColorRatio = 0.7878788f
                )
            }
            "~none~" -> ContextCompat.getDrawable(context, R.drawable.ic_empty).let { d ->
                tintedDrawable(context, d)
            }
            else -> try {
                packageManager.getApplicationIcon(info.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                return@withContext null
            }
        }
        iconCache.badgeDrawable(drawable, host.userCache.currentUser)
    }

    // Fills the dialog builder: preview layout, title, then either the pin action or the plain content
    private inner class DialogSetupFunction(
        private val dotsIconPack: DotsIconPack,
        private val iconPackInfo: IconPackInfo,
        private val itemInfo: qcvuFg3HzB65uZa4
    ) : (ActionDialog.Builder) -> Unit {

        override fun invoke(builder: ActionDialog.Builder) {
            builder.setTheme(R.style.Dots)
            builder.setCancelable()
            builder.setContentLayout(R.layout.iconpack_dialog_preview, PreviewDotsBinder(dotsIconPack))
            builder.setTitle(R.string.ip_dialog_title)

            if (dotsIconPack.item.canPin().isPinnable())
            builder.setPositiveButton(R.string.dot_pin_icon) {
                dotsIconPack.item.pinIcon()
                dotsIconPack.source.apply()
            }
            else builder.setContent(dotsIconPack.item)

            builder.setCancelButton {
                itemInfo.apply(iconPackInfo.packageName)
            }
        }
    }
}
