/*
 * Shows font choices as a bottom-sheet list and reports the checked ids when the sheet closes.
 * FontAdapter gathers tiles through FontOptionBuilder, and each tile keeps its FontOption as the
 * stable id. createModel builds a FontPickerDialog from that model. The dialog puts the gathered
 * items into a CustomFontSheetAdapter on its recycler view. Picking a tile dismisses the sheet,
 * and onClose then passes adapter.getCheckedIds() to the model's selectionCallback, unless
 * ignoreChanges is still set.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.dialog.ListBottomSheet
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.SelectionDialog

class FontPickerDialog(
    host: DialogHost,
    model: FontAdapter
) : ListBottomSheet<FontPickerDialog.FontAdapter>(
    host,
    model,
    model.title,
    model.proBadge
) {
    private val adapter = CustomFontSheetAdapter(
        items = model.items,
        onDismissRequest = {
            ignoreChanges = false
            if (model.autoDismiss) {
                dismiss()
            }
        },
        onSelect = {
            dismiss()
        },
        scope = coroutineScope
    )

    /**
     * This starts true only when model.autoDismiss is set, and the adapter's onDismissRequest
     * clears it. With autoDismiss, a close reports only after that request has run; without
     * autoDismiss, every close reports.
     */
    private var ignoreChanges = model.autoDismiss

    init {
        recyclerView.adapter = adapter
    }

    override fun onClose() {
        super.onClose()
        // Report the checked items unless the dialog was dismissed without changes
        if (!ignoreChanges) {
            model.selectionCallback?.invoke(adapter.getCheckedIds())
        }
    }

    class FontAdapter(
        context: CoreComponent,
        configurationCallback: SelectionDialog<FontOption>.Builder.() -> Unit
    ) : SelectionDialog<FontOption>(context, configurationCallback) {
        inner class FontOptionBuilder : Builder() {
            /**
             * The title and subtitle default to text looked up from resource ids, and a
             * descriptionId of 0 leaves the subtitle null. iconRes gets the tile's insertion
             * index, so the first tile gets 0.
             */
            fun addTile(
                option: FontOption,
                id: Int = 0,
                title: CharSequence = context.getText(id),
                descriptionId: Int = 0,
                subtitle: CharSequence? = if (descriptionId != 0) context.getText(descriptionId) else null,
                isPremium: Boolean = false,
                typeface: Typeface?,
                onClick: ((View) -> Boolean)? = null,
            ) {
                items.add(
                    CustomFontSheetAdapter.CustomFontItem(
                        title = title,
                        description = subtitle,
                        icon = null,
                        onCheckedChanged = null,
                        iconRes = items.size,
                        stableId = option,
                        isChecked = false,
                        itemId = 2131558485,
                        closeOnClick = true,
                        typeface = typeface,
                        bindCallback = onClick
                    )
                )
            }
        }

        override fun createBuilder(): Builder {
            return FontOptionBuilder()
        }

        override fun createModel(host: DialogHost): BaseDialogPresenter<out DialogModel> {
            return FontPickerDialog(host, this)
        }
    }
}
