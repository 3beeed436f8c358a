/*
 * Extends the shared sheet list adapter so that font choices can be shown in their own typeface.
 * When a row's view type is the font_item layout, createViewHolder builds a CustomFontViewHolder,
 * and every other view type goes to the base adapter. Each CustomFontItem carries a typeface and
 * an optional callback. The holder puts the typeface on the row header when it binds the row, and
 * runs the callback when the row is long clicked.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ItemListAdapter
import dralalio.launcher.dialog.ItemListAdapter.CheckableItem
import dralalio.launcher.dialog.ItemListAdapter.SheetItem
import kotlinx.coroutines.CoroutineScope
import app.launcher.BaseListAdapter.BaseHolder

class CustomFontSheetAdapter(
    items: List<SheetItem>,
    onDismissRequest: () -> Unit,
    private val onSelect: () -> Unit,
    private val scope: CoroutineScope
) : ItemListAdapter<FontOption>(items, onDismissRequest, onSelect, scope) {
    override fun createViewHolder(view: View, viewType: Int): BaseHolder<out SheetItem> {
        return when (viewType) {
            R.layout.font_item -> CustomFontViewHolder(view)
            else -> super.createViewHolder(view, viewType)
        }
    }

    class CustomFontItem<ItemId> (
        title: CharSequence,
        description: CharSequence?,
        icon: (suspend () -> Drawable?)?,
        onCheckedChanged: ((View, Boolean) -> Unit)?,
        iconRes: Int,
        stableId: ItemId,
        isChecked: Boolean,
        itemId: Int,
        closeOnClick: Boolean,
        val typeface: Typeface?,
        val bindCallback: ((View) -> Boolean)?
    ) : CheckableItem<ItemId>(
        title,
        description,
        icon,
        onCheckedChanged,
        iconRes,
        stableId,
        isChecked,
        itemId,
        closeOnClick
    ) {
        override fun hasSameContent(other: SheetItem): Boolean {
            // Comparing with any other item type throws IllegalArgumentException rather than
            // returning false.
            require(other is CustomFontItem<*>)

            // Besides the base comparison, the checked flags must also match for two rows to count
            // as showing the same content.
            return super.hasSameContent(other) && checked == other.checked
        }

        override fun copy(): CheckableItem<ItemId> {
            // The copy gets the inverse of this item's checked flag, so copying an item toggles
            // its selection.
            return CustomFontItem(
                title,
                description,
                icon,
                onCheckedChange,
                sortKey,
                itemId,
                !checked,
                stableId,
                closeSheetOnAction,
                typeface,
                bindCallback
            )
        }
    }

    inner class CustomFontViewHolder(view: View) : CheckableViewHolder<CustomFontItem<FontOption>>(view) {
        init {
            // A long click passes the clicked view to the item's bindCallback. With no callback
            // set, it yields false.
            onLongClick(this, itemView) { view: View, item: CustomFontItem<FontOption> ->
                item.bindCallback?.invoke(view) ?: false
            }
        }

        override fun bind(item: CustomFontItem<FontOption>) {
            super.bind(item)

            // The header font is set after the base binding, and a null typeface is passed to the
            // header view as it is.
            headerTextView.typeface = item.typeface
        }
    }
}
