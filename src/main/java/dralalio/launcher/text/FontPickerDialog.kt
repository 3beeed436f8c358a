package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.dialog.BaseDialog
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.ItemDialogConfig

class FontPickerDialog(
    host: DialogHost,
    model: FontAdapter
) : BaseDialog<FontAdapter>(
    host,
    model,
    theme = R.style.GridDialog,
    isProBadge = model.isProBadge
) {
    private val adapter = CustomFontSheetAdapter(
        items = model.items,
        onPro = {
            ignoreChanges = false
            if (model.isProBadgeEnabled) {
                dismiss()
            }
        },
        onCreate = {
            dismiss()
        },
        itemStyle = itemStyle
    )

    private var ignoreChanges = model.isAutoDismiss

    init {
        recyclerView.adapter = adapter
    }

    override fun onClose() {
        super.onClose()
        // Report the checked items unless the dialog was dismissed without changes
        if (!ignoreChanges) {
            model.clickCallback?.invoke(adapter.checkedIds)
        }
    }

    class FontAdapter(
        context: CoreComponent,
        configurationCallback: (Builder.() -> Unit)?
    ) : ItemDialogConfig<FontOption>(context, configurationCallback) {
        inner class FontOptionBuilder : Builder() {
            fun addTile(
                option: FontOption,
                id: Int = 0,
                title: CharSequence = context.getText(id),
                descriptionId: Int = 0,
                description: CharSequence? = if (descriptionId != 0) context.getText(descriptionId) else null,
                isPremium: Boolean = false,
                typeface: Typeface?,
                onClick: ((View) -> Boolean)? = null,
            ) {
                items.add(
                    CustomFontSheetAdapter.CustomFontItem(
                        title = title,
                        description = description,
                        icon = null,
                        badge = null,
                        type = items.size,
                        option = option,
                        isPremium = isPremium,
                        layoutId = 2131558485,
                        typeface = typeface,
                        isPreview = true,
                        onClick = onClick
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
