/*
 * Turns a list of icon-pack entries into a selection dialog and carries out the entry the user
 * picks. Entries whose package name is "~more~", "~reset~", "~none~" or "~dots~" stand for actions
 * and get bundled artwork. Any other name is treated as an installed package, whose app icon is
 * loaded off the main thread and badged for the current user. With no target item a pick changes
 * the launcher-wide icon pack; with a target it changes only that item's icon through the chooser.
 * The "~dots~" entry opens a second dialog with a preview and an optional pin button.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
    /**
     * Adapter from the icon manager, used at the end of loadDrawable to badge each loaded
     * drawable.
     */
    private val iconCache = host.iconManager.createIconAdapter()

    internal fun showIconPackDialog(iconPack: IconPackInfo, itemInfo: ItemInfo?) {
        val dotsIconPack = DotsIconPack(context)
        // Only the "~dots~" entry is accepted; any other package name makes require throw
        // IllegalArgumentException before a dialog is shown.
        require(iconPack.packageName == "~dots~")
        host.dialogManager.show(DialogSetupFunction(dotsIconPack, iconPack, itemInfo))
    }

    internal fun applyIconSelectionFor(iconPack: IconPackInfo, itemInfo: ItemInfo?) {
        if (iconPack.packageName == "~more~") {
            iconPicker.openGetMoreIconPacks()
            return
        }
        // With no target item the choice is launcher-wide, and "~none~" clears the pack by passing
        // null.
        if (itemInfo == null) {
            host.iconManager.setIconPack(host, if (iconPack.packageName == "~none~") null else iconPack)
            return
        }
        val packageName = iconPack.packageName ?: ""
        if (packageName == "~reset~") {
            iconPicker.applyDefault(itemInfo)
            host.eventLogger.logEvent("reset_custom_icon")
        } else if (packageName == "~none~") {
            iconPicker.setCustomIcon(itemInfo, NoIconPack.NONE)
        } else {
            // When the pack's resources load, the icon is applied from them, and the log records
            // whether it was the default pack or another one.
            val resources = IconPackChooser.loadIconPack(host.context, packageName)
            if (resources != null) {
                var eventName = "custom_icon_different_pack"
                if (packageName == defaultPackage) {
                    eventName = "custom_icon_default_pack"
                }
                host.eventLogger.logEvent(eventName)
                iconPicker.applyIcon(itemInfo, resources)
            } else if (packageName == defaultPackage && (itemInfo is AppItem)) {
                if (itemInfo.isDragging()) {
                    iconPicker.applyDefault(itemInfo)
                    host.eventLogger.logEvent("reset_custom_icon")
                }
            } else {
                // Any other pack that can't be loaded is stored by name as the item's custom icon.
                iconPicker.setCustomIcon(itemInfo, NamedIconPack(packageName))
            }
        }
    }

    /** Wraps a built-in icon with the dialog's standard colors. */
    private fun tintedDrawable(context: Context, drawable: Drawable): Drawable =
        ScaledDrawable(
            context = context,
            drawable = drawable,
            size = ContextCompat.getColor(context, R.color.primaryColor),
            color = ContextCompat.getColor(context, R.color.secondaryColor)
        )

    /** Shows the icon-pack selection list dialog. */
    fun openIconPackDialog() {
        // Replaces the dialog currently shown instead of opening another one on top of it.
        host.dialogManager.replaceCurrent(SelectionDialog(host, ItemListBuilder(this)))
    }

    /** Loads the drawable for the given icon pack item on the IO dispatcher. */
    suspend fun loadDrawable(info: IconPackInfo): Drawable? = withContext(Dispatchers.IO) {
        val packageName: String = info.packageName ?: ""
        // Action entries map to bundled drawables wrapped in the dialog colors, while the "~dots~"
        // drawable is scaled instead; each !! throws if its resource can't be resolved.
        val drawable: Drawable? = when (packageName) {
            "~more~" -> ContextCompat.getDrawable(context, R.drawable.ic_allapps).let { d ->
                tintedDrawable(context, d!!)
            }
            "~reset~" -> ContextCompat.getDrawable(context, R.drawable.empty_cell).let { d ->
                tintedDrawable(context, d!!)
            }
            "~dots~" -> ContextCompat.getDrawable(context, R.drawable.available_dot).let { d ->
                ScaledDrawable(
                    context = context,
                    drawable = d!!,
                    color = ContextCompat.getColor(context, R.color.secondaryColor),
                    scale = 0.7878788f
                )
            }
            "~none~" -> ContextCompat.getDrawable(context, R.drawable.ic_empty).let { d ->
                tintedDrawable(context, d!!)
            }
            else -> try {
                packageManager.getApplicationIcon(info.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that isn't installed yields null straight away and skips badging.
                return@withContext null
            }
        }
        // Every drawable that reaches this point is badged for the current user before it is
        // returned.
        iconCache.badgeDrawable(drawable, host.userCache.currentUser)
    }

    // Fills the dialog builder: preview layout, title, then either the pin action or the plain content
    internal inner class DialogSetupFunction(
        val defaultPackage: DotsIconPack,
        val pack: IconPackInfo,
        val item: ItemInfo?
    ) : (ActionDialog.Builder) -> Unit {
        /**
         * Gives the preview binder and the button actions, which receive this object, access to
         * the outer factory.
         */
        val factory get() = this@IconPackDialogFactory

        /** The favourite apps, shown with their dot icons in the preview. */
        fun loadPreviewItems(): List<ItemInfo> = host.shareModel.pinnedFeed.items


        override fun invoke(builder: ActionDialog.Builder) {
            builder.setCancelable()
            builder.setContentLayout(R.layout.iconpack_dialog_preview, PreviewDotsBinder(this))
            builder.setTitle(R.string.ip_dialog_title)

            // The Dots pack is applied only with pro; without it the preview only shows it
            if (host.purchaseManager.getPurchaseFlags().enabled) builder.setPositiveButton(R.string.dot_pin_icon, PreviewDotsApplyLambda(this))
            // The cancel button is added whether or not the pin button was.
            builder.setCancelButton(DismissAction(this))
        }
    }
}
