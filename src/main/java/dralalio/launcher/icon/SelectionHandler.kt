/*
 * Turns the selections reported when the dialog is dismissed into one icon pack. It then either
 * applies that pack to the host's target or reopens the icon pack dialog for it.
 */
package dralalio.launcher.icon

/**
 * The listener for the icon selection dialog.
 */
internal class SelectionHandler(
    private val builder: ItemListBuilder,
) : (Collection<IconPackInfo>) -> Unit {
    /**
     * Called when the dialog is dismissed.
     *
     * @param selections The selected icon packs.
     */
    override fun invoke(selections: Collection<IconPackInfo>) {
        // A "~more~" entry wins over any other selection. With a target set, an empty selection
        // ends without change. Otherwise exactly one selection is required, and require throws
        // IllegalArgumentException for zero or several.
        val selection = selections.firstOrNull { it.packageName == "~more~" } ?: when {
            builder.host.target != null && selections.isEmpty() -> {
                return
            }
            else -> {
                require(selections.size == 1)
                selections.first()
            }
        }

        // Choosing "~none~" when it is already the default does nothing.
        if (selection.packageName == "~none~" && builder.host.defaultPackage == "~none~") {
          return
        }

        // Unless the default is "~dots~", a pro-only pack reopens the dialog when purchase flags
        // are disabled or there is no target.
        if (selection.isProOnly && builder.host.defaultPackage != "~dots~") {
            if (!builder.host.host.purchaseManager.getPurchaseFlags().enabled || builder.host.target == null) {
                builder.host.showIconPackDialog(selection, builder.host.target)
                return
            }
        }

        builder.host.applyIconSelectionFor(selection, builder.host.target)
    }
}
