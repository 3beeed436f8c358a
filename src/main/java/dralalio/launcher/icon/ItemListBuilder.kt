/*
 * Fills the icon pack selection dialog. It sets a title that depends on whether a target is set
 * and adds one selection per host item. It also registers a SelectionHandler, which reads the same
 * host when the dialog completes.
 */
package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog

/**
 * Used to build the dialog.
 */
internal class ItemListBuilder(
    val host: IconPackDialogFactory,
) : (SelectionDialog<IconPackInfo>.Builder) -> Unit {
    /**
     * Called when initializing the dialog to add the list items.
     *
     * @param builder The dialog builder.
     */
    override fun invoke(builder: SelectionDialog<IconPackInfo>.Builder) {
        with (builder) {
            // A null target gives the icon_packs title and otherwise choose_icon_pack; only with a
            // null target is any entry pre-checked.
            setTitle(
                if (host.target == null) {
                    R.string.icon_packs
                } else {
                    R.string.choose_icon_pack
                }
            )
            // Entries follow host.items order. The "~more~" entry gets no indicator and all others
            // get radio buttons. A null label shows as an empty title.
            host.items.forEach { item ->
                addSelection(
                    selectionType = when (item.packageName) {
                        "~more~" -> SelectionDialog.SelectionType.NO_INDICATOR
                        else -> SelectionDialog.SelectionType.RADIO_BUTTON
                    },
                    id = item,
                    title = item.label ?: "",
                    callback = { host.loadDrawable(item) },
                    checked = (
                        host.target == null &&
                        item.packageName == host.defaultPackage
                    )
                )
            }
            // The handler holds this builder so it can reach host, target and defaultPackage once
            // selections arrive.
            onSelectionComplete(
                callback = SelectionHandler(this@ItemListBuilder)
            )
        }
    }
}
