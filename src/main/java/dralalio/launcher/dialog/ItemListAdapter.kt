/*
 * Backs a sheet-style list of header, action and checkable rows, built on BaseListAdapter with
 * SheetItem as the row type. Each view type maps to one of three holder classes. Checkable rows
 * never change in place: a click swaps toggled copies into currentList() and then calls the
 * adapter's onCheckedChange. Action rows run their own onClick and then onActionClick. Icons load
 * through coroutines in the supplied scope, one job per holder, and getCheckedIds reads the
 * checked state back from the current list.
 */
package dralalio.launcher.dialog

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import dralalio.launcher.util.SwitchCaseException
import app.launcher.BaseListAdapter
import app.launcher.BaseListAdapter.BaseHolder
import app.launcher.SortedItems.Diffable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class ItemListAdapter<ItemId : Any>(
    list: List<SheetItem>,
    private val onCheckedChange: () -> Unit,
    private val onActionClick: () -> Unit,
    private val scope: CoroutineScope,
) : BaseListAdapter<ItemListAdapter.SheetItem>(SheetItem::class.java, list) {

    /**
     * Replaces the whole current list with the given items; sorting and diffing are left to the
     * list returned by currentList().
     */
    fun submitItems(items: Collection<SheetItem>) {
        currentList().replaceAll(items)
    }

    // View types are the layout resource ids of the items.
    override fun createViewHolder(view: View, viewType: Int): BaseHolder<out SheetItem> {
        // Several layout ids share one holder class, and any view type not listed throws
        // SwitchCaseException.
        return when (viewType) {
            2131558477 -> ActionViewHolder<ActionItem>(view)
            2131558478,
            2131558486 -> HeaderViewHolder<TextItem>(view)
            2131558482,
            2131558483,
            2131558484,
            2131558487 -> CheckableViewHolder<CheckableItem<ItemId>>(view)
            else -> throw SwitchCaseException(viewType)
        }
    }

    /**
     * Walks the current list in order and collects the itemId of every checked CheckableItem,
     * skipping headers, actions and unchecked rows, so an empty or all-unchecked list gives an
     * empty collection.
     */
    fun getCheckedIds(): Collection<ItemId> {
        val checkedIds = ArrayList<ItemId>()
        for (item in currentList()) {
            val itemId = if (item is CheckableItem<*> && item.checked) item.itemId as ItemId else null
            if (itemId != null) checkedIds.add(itemId)
        }
        return checkedIds
    }

    open inner class HeaderViewHolder<Item : TextItem>(
        view: View,
    ) : BaseHolder<Item>(view) {
        protected val headerTextView = itemView.findViewById<TextView>(2131362040)

        override fun bind(item: Item) {
            headerTextView.text = item.title
        }

    }

    open class TextItem(
        val title: CharSequence,
        sortKey: Int,
        private val stableIdValue: Int,
    ) : SheetItem(sortKey) {
        override val stableId: Int
            get() = stableIdValue
    }

    open inner class ActionViewHolder<Item : ActionItem>(view: View) : HeaderViewHolder<Item>(view) {
        init {
            // The item's own onClick runs first with the clicked view, and onActionClick always
            // follows, even when the item has no handler.
            onClick(this, itemView) { view, action ->
                action.onClick?.invoke(view)
                onActionClick()
            }
        }
    }

    open inner class CheckableViewHolder<Item : CheckableItem<ItemId>>(
        view: View
    ) : HeaderViewHolder<Item>(view) {

        private val checkBox: CompoundButton? = itemView.findViewById(2131361942)
        private val descriptionView =
            itemView.findViewById<TextView>(2131362241)
        private val iconView: ImageView? = itemView.findViewById(2131362058)

        init {
            onClick(this, itemView) { view, action ->
                if (action.closeSheetOnAction) {
                    // Radio-style group: toggle the clicked item together with the currently checked ones.
                    if (action.checked.not()) {
                        // Replaces each checked group member, and the clicked item, with a toggled
                        // copy; with A checked and B clicked, A becomes unchecked and B checked.
                        // Clicking an already checked group item leaves the list unchanged.
                        currentList().replaceAll(currentList().map {
                            when {
                                it is CheckableItem<*> && it.closeSheetOnAction && (it.checked || it == action) -> (it as CheckableItem<ItemId>).copy().apply {
                                    // The callback fires on the copy, so it reports the new
                                    // checked state.
                                    notifyCheckedChanged(view)
                                }

                                else -> it
                            }
                        }.mapNotNull { it })
                    }
                } else {
                    // Outside a group, only the clicked item is swapped for its toggled copy.
                    currentList().updateItem(action.copy().apply {
                        notifyCheckedChanged(view)
                    })
                }

                // Runs after every click, whether or not the list changed.
                onCheckedChange()
            }

        }

        /**
         * Holds the icon load started by this holder's last bind; it is cancelled on the next bind
         * so a recycled row does not take an earlier item's icon.
         */
        private var imageJob: Job? = null

        private fun bindIcon(item: Item, view: ImageView) {
            imageJob?.cancel()
            imageJob = null
            // The icon view is hidden when the item has no icon loader.
            view.isVisible = item.icon != null
            when {
                // showEmpty starts as icon == null and copy carries it over, so this branch covers
                // rows without a loader and just shows the stored drawable.
                item.showEmpty -> {
                    view.setImageDrawable(item.drawable)
                }

                else -> {
                    view.setImageDrawable(null)

                    // The image is cleared and made fully transparent before ImageLoadContinuation
                    // runs in the adapter's scope with this item and view.
                    view.alpha = 0f
                    imageJob = scope.launch(
                        block = ImageLoadContinuation(item, view)
                    )
                }
            }

        }

        override fun bind(item: Item) {
            super.bind(item)

            checkBox?.isChecked = item.checked

            val descriptionText = item.description
            when {
                // Null and empty descriptions both hide the view, so the row keeps no space for
                // it.
                descriptionText.isNullOrEmpty() -> {
                    descriptionView.isVisible = false
                }

                else -> {
                    descriptionView.isVisible = true
                    descriptionView.text = descriptionText
                }
            }

            // Layouts without an icon view skip icon binding entirely.
            if (iconView != null) {
                bindIcon(item, iconView)
            }
        }

    }

    abstract class SheetItem(val sortKey: Int) : Diffable<SheetItem> {
        /**
         * Sorts ascending by sortKey: keys 3 and 5 give -2, so the row with key 3 comes first.
         */
        override fun compareTo(other: SheetItem): Int {
            return sortKey - other.sortKey
        }

        /**
         * Only sortKey is compared here, and hasSameContent starts as true so subclasses can add
         * their own fields.
         */
        override fun areContentsTheSame(other: SheetItem): Boolean {
            return sortKey == other.sortKey
        }

        override fun hasSameContent(other: SheetItem): Boolean {
            return true
        }
    }

    /**
     * The default stable id is the same number as the action view type in createViewHolder.
     */
    open class ActionItem(title: CharSequence, sortKey: Int, stableIdValue: Int = 2131558477, val onClick: ((View) -> Unit)?) : TextItem(title, sortKey, stableIdValue)

    open class CheckableItem<ItemId>(
        title: CharSequence,
        val description: CharSequence?,
        val icon: (suspend () -> Drawable?)?,
        protected val onCheckedChange: ((View, Boolean) -> Unit)?,
        sortKey: Int,
        val itemId: ItemId,
        val checked: Boolean,
        stableIdValue: Int,
        val closeSheetOnAction: Boolean,
    ) : TextItem(title, sortKey, stableIdValue) {
        var drawable: Drawable? = null
        /**
         * The setter is private, so only code inside this class, such as copy, can change it.
         */
        var showEmpty: Boolean = icon == null
            private set

        override fun hasSameContent(other: SheetItem): Boolean {
            // Comparing with a non-checkable item throws IllegalArgumentException, and icon
            // loaders are compared with ==.
            require(other is CheckableItem<*>)
            return super.hasSameContent(other) && checked == other.checked && icon == other.icon
        }

        fun notifyCheckedChanged(view: View) {
            onCheckedChange?.invoke(view, checked)
        }

        // Returns a copy with the checked state toggled.
        open fun copy(): CheckableItem<ItemId> {
            val copy = CheckableItem(
                title = title,
                description = description,
                icon = icon,
                onCheckedChange = onCheckedChange,
                sortKey = sortKey,
                itemId = itemId,
                checked = !checked,
                stableIdValue = stableId,
                closeSheetOnAction = closeSheetOnAction,
            )
            // The loaded drawable and showEmpty are carried over, so the toggled copy keeps the
            // icon already shown.
            copy.drawable = drawable
            copy.showEmpty = showEmpty
            return copy
        }
    }

}
