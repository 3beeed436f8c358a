package dralalio.launcher.dialog

/**
 * Shows a [SelectionDialog]: its title over its items; when the user checks an item, the checked
 * ids go to the dialog's callback, and the sheet closes where the dialog asks for it.
 */
class DialogItemAdapter<ItemId>(host: DialogHost, private val dialog: SelectionDialog<ItemId>) :
    ListBottomSheet<SelectionDialog<ItemId>>(host, dialog, dialog.title, dialog.secondaryItems.isNotEmpty()) {

    private val adapter = ItemListAdapter<Any>(dialog.items + dialog.secondaryItems, ::onCheckedChange, ::onActionClick, coroutineScope)

    init {
        recyclerView.adapter = adapter
    }

    @Suppress("UNCHECKED_CAST")
    private fun onCheckedChange() {
        val checked = adapter.getCheckedIds() as Collection<ItemId>
        if (dialog.singleSelection && checked.size != 1) return
        dialog.selectionCallback?.invoke(checked)
        if (dialog.dismissOnSelect || dialog.autoDismiss) dismiss()
    }

    private fun onActionClick() {
        if (dialog.autoDismiss) dismiss()
    }
}
