package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.dialog.ItemListAdapter.ActionItem
import dralalio.launcher.dialog.ItemListAdapter.CheckableItem
import dralalio.launcher.dialog.ItemListAdapter.SheetItem
import dralalio.launcher.dialog.ItemListAdapter.TextItem
import dralalio.launcher.dialog.SelectionDialog.SelectionType.CHECKBOX
import dralalio.launcher.dialog.SelectionDialog.SelectionType.NO_INDICATOR
import dralalio.launcher.dialog.SelectionDialog.SelectionType.RADIO_BUTTON
import dralalio.launcher.dialog.SelectionDialog.SelectionType.SWITCH
import dralalio.launcher.ui.ButtonDefaultBackground
import dralalio.launcher.util.LauncherShortcuts

/**
 * Dialog listing selectable [items]. The ids of the selected items are passed to the
 * [selectionCallback].
 *
 * Use a [Builder] to configure a new dialog.
 *
 * @param ItemId   the id returned when one of the dialog items is clicked on
 */
open class SelectionDialog<ItemId> : DialogModel {

    internal val context: Context
    internal val title: CharSequence
    internal val icon: Drawable?
    internal val items: List<SheetItem>
    internal val secondaryItems: List<SheetItem>
    internal val autoDismiss: Boolean
    internal val singleSelection: Boolean
    internal val selectionCallback: ((Collection<ItemId>) -> Unit)?
    internal val proBadge: Boolean
    internal val dismissOnSelect: Boolean

    /**
     * Creates a [SelectionDialog] with the settings made by [initializer] on a new [Builder].
     *
     * @param core supplies the context used to load texts.
     * @param initializer configures the `Builder`; it has to set a title.
     */
    constructor(
            core: CoreComponent,
            initializer: SelectionDialog<ItemId>.Builder.() -> Unit
    ): super() {
        // The context has to be set before the initializer runs, because the Builder is an inner
        // class and its default arguments and text lookups read it.
        this.context = core.context

        // This open call runs during construction, so an override executes before a subclass's own
        // property initializers have run.
        val builder = createBuilder()
        initializer.invoke(builder)

        // The initializer must call setTitle; otherwise construction fails here with
        // IllegalStateException.
        this.title = checkNotNull(builder.title) { "Title cannot be null" }
        this.icon = builder.icon
        this.autoDismiss = builder.autoDismiss
        this.items = builder.items
        this.secondaryItems = builder.secondaryItems
        this.selectionCallback = builder.selectionCallback
        this.proBadge = builder.proBadge
        this.dismissOnSelect = builder.dismissOnSelect
        this.singleSelection = builder.singleSelection
    }

    /**
     * Creates the presenter that shows this dialog in [host].
     */
    override fun createModel(host: DialogHost): BaseDialogPresenter<out DialogModel> =
            DialogItemAdapter(host, this)

    /**
     * Subclasses may override this to return a Builder subclass; the initializer then receives
     * that instance.
     */
    open fun createBuilder() = Builder()

    /**
     * Collects the items and settings of a new [SelectionDialog].
     *
     * @property title        the dialog title
     * @property icon         the icon for the dialog
     * @property proBadge     whether to show a pro badge next to the dialog title. Disabled by
     * default.
     */
    open inner class Builder {

        internal var title: CharSequence? = null
            private set
        internal var icon: Drawable? = null
            private set
        internal var proBadge = false
            private set
        internal var dismissOnSelect = false
            private set
        internal var singleSelection = true
            private set

        internal var autoDismiss: Boolean = true
            private set
        internal val items: MutableList<SheetItem> = mutableListOf()
        internal val secondaryItems: MutableList<SheetItem> = mutableListOf()

        // Icon loader given to the primary items whose real icon callback goes to the secondary items
        private val defaultCallback: Lazy<suspend () -> Drawable?> = LauncherShortcuts.lazy { suspend { null } }
        private val defaultIconRetriever by defaultCallback

        internal var selectionCallback: ((Collection<ItemId>) -> Unit)? = null
            private set

        /**
         * The items added so far.
         */
        protected val addedItems: MutableList<SheetItem>
            get() = items

        /**
         * Display a "pro features" badge next to the dialog title.
         */
        fun showProBadge(showProBadge: Boolean = true) {
            proBadge = showProBadge
        }

        fun addSwitch(
                id: ItemId,
                titleId: Int = 0,
                title: CharSequence = context.getText(titleId),
                subtitleId: Int = 0,
                subtitle: CharSequence? = if (subtitleId == 0) null else context.getText(subtitleId),
                callback: ((suspend () -> Drawable?))? = null,
                onCheckedChange: ((View, Boolean) -> Unit)? = null,
                checked: Boolean = false) {
            addSelection(SWITCH, id, titleId, title, subtitleId, subtitle, callback, onCheckedChange, checked)
        }

        fun addRadioButton(
                id: ItemId,
                titleId: Int = 0,
                title: CharSequence = context.getText(titleId),
                subtitleId: Int = 0,
                subtitle: CharSequence? = if (subtitleId == 0) null else context.getText(subtitleId),
                callback: ((suspend () -> Drawable?))? = null,
                onCheckedChange: ((View, Boolean) -> Unit)? = null,
                checked: Boolean = false) {
            addSelection(RADIO_BUTTON, id, titleId, title, subtitleId, subtitle, callback, onCheckedChange, checked)
        }

        fun addCheckbox(
                id: ItemId,
                titleId: Int = 0,
                title: CharSequence = context.getText(titleId),
                subtitleId: Int = 0,
                subtitle: CharSequence? = if (subtitleId == 0) null else context.getText(subtitleId),
                callback: ((suspend () -> Drawable?))? = null,
                onCheckedChange: ((View, Boolean) -> Unit)? = null,
                checked: Boolean = false) {
            addSelection(CHECKBOX, id, titleId, title, subtitleId, subtitle, callback, onCheckedChange, checked)
        }

        fun addNoIndicatorSelection(
                id: ItemId,
                titleId: Int = 0,
                title: CharSequence = context.getText(titleId),
                subtitleId: Int = 0,
                subtitle: CharSequence? = if (subtitleId == 0) null else context.getText(subtitleId),
                callback: ((suspend () -> Drawable?))? = null,
                onCheckedChange: ((View, Boolean) -> Unit)? = null,
                checked: Boolean = false) {
            addSelection(NO_INDICATOR, id, titleId, title, subtitleId, subtitle, callback, onCheckedChange, checked)
        }

        /**
         * Adds a selectable item. If [callback] is given, the item is also added to the secondary
         * items with that icon callback.
         */
        fun addSelection(
                selectionType: SelectionType,
                id: ItemId,
                titleId: Int = 0,
                title: CharSequence = context.getText(titleId),
                subtitleId: Int = 0,
                subtitle: CharSequence? = if (subtitleId == 0) null else context.getText(subtitleId),
                callback: ((suspend () -> Drawable?))?,
                onCheckedChange: ((View, Boolean) -> Unit)? = null,
                checked: Boolean = false) {
            val layout = when (selectionType) {
                SWITCH -> R.layout.sheet_switch_item
                RADIO_BUTTON -> R.layout.sheet_radio_item
                CHECKBOX -> R.layout.sheet_checkbox_item
                NO_INDICATOR -> R.layout.sheet_item
            }
            // Only radio items are flagged, so the adapter can treat them as mutually exclusive
            // within a group.
            val isRadio = selectionType == RADIO_BUTTON
            val hasCallback = callback != null
            // The position is the item's index in items at the time it is added. A secondary copy
            // shares it, so it can be matched to its primary row.
            val position = items.size
            // Primary items with an icon get the shared null-returning loader; the real callback
            // is only stored on the secondary copy. Items without a callback have no loader and no
            // secondary entry.
            items += CheckableItem(title, subtitle, if (hasCallback) defaultIconRetriever else null,
                    onCheckedChange, position, id, checked, layout, isRadio)
            if (hasCallback) {
                secondaryItems += CheckableItem(title, subtitle, callback, onCheckedChange, position,
                        id, checked, layout, isRadio)
            }
        }

        fun onSingleSelectionComplete(
                singleSelection: Boolean = true, dismissOnSelect: Boolean = false,
                callback: (id: ItemId) -> Unit) {
            // Adapts the single-id callback to the collection callback
            selectionCallback = EmptyLoadCollectionFunction(callback)
            // The selection mode is reset on every call, so a multiSelection or setSingleSelection
            // made earlier is overwritten by this default of true. Call those afterwards to keep
            // them.
            this.singleSelection = singleSelection
            this.dismissOnSelect = dismissOnSelect
        }

        fun onSelectionComplete(
                singleSelection: Boolean = true, dismissOnSelect: Boolean = false,
                callback: (ids: Collection<ItemId>) -> Unit) {
            // Only one callback is kept; a later onSelectionComplete or onSingleSelectionComplete
            // replaces this one.
            selectionCallback = callback
            this.singleSelection = singleSelection
            this.dismissOnSelect = dismissOnSelect
        }

        fun positiveButton(
                textId: Int,
                subtextId: Int = 0,
                onClick: ((View) -> Unit)? = null) {
            // A subtextId of 0 means the button has no subtitle.
            addAction(context.getText(textId),
                    if (subtextId == 0) null else context.getText(subtextId),
                    onClick)
        }

        fun addAction(
                title: CharSequence,
                subtitle: CharSequence?,
                onClick: ((View) -> Unit)?) {
            // The subtitle is folded into the title text rather than kept as a separate field. An
            // action item is never added to the secondary items.
            items += ActionItem(ButtonDefaultBackground.appendSubtitle(title, subtitle), items.size, onClick = onClick)
        }

        // For example, multiSelection(true) stores singleSelection = false.
        fun multiSelection(enabled: Boolean) = setSingleSelection(!enabled)

        // This adds a subheader row at the current end of the list; it does not change the dialog
        // title.
        fun setSubtitle(id: Int) = addSubheader(context.getText(id))

        /** A switch of the settings dialogs, named by its preference [key]. */
        @Suppress("UNCHECKED_CAST")
        fun addSwitch(
                key: String,
                label: Int,
                descriptionId: Int = 0,
                default: Boolean = false,
                icon: (suspend () -> Drawable?)? = null,
                onCheckedChange: ((View, Boolean) -> Unit)? = null) =
            addSwitch(key as ItemId, label, subtitleId = descriptionId, callback = icon, onCheckedChange = onCheckedChange, checked = default)

        /** A row of the settings dialogs that acts when tapped, named by its preference [key]. */
        @Suppress("UNCHECKED_CAST")
        fun addItem(
                key: String,
                titleId: Int,
                descriptionId: Int = 0,
                description: CharSequence? = if (descriptionId == 0) null else context.getText(descriptionId),
                icon: (suspend () -> Drawable?)? = null,
                default: Boolean = false,
                onClick: (View, Boolean) -> Unit) =
            addNoIndicatorSelection(key as ItemId, titleId, subtitle = description, callback = icon, onCheckedChange = onClick, checked = default)

        fun setSingleSelection(singleSelection: Boolean) {
            this.singleSelection = singleSelection
        }

        fun setTitle(id: Int) {
            setTitle(context.getText(id))
        }

        fun setTitle(title: CharSequence) {
            this.title = title
        }

        fun addHeader(text: CharSequence) {
            // Headers take the next position like any other row, so rows added afterwards are
            // numbered after it.
            items += TextItem(text, items.size, R.layout.sheet_header)
        }

        fun addHeader(id: Int) {
            addHeader(context.getText(id))
        }

        fun addSubheader(text: CharSequence) {
            items += TextItem(text, items.size, R.layout.sheet_subheader)
        }

        /**
         * Calls [updateSelection] for each of [selections].
         */
        fun updateSelections(selections: List<ItemId>) {
            // The items are processed in list order. An id that matches no item is ignored.
            for (selection in selections) {
                updateSelection(selection)
            }
        }

        /**
         * Replaces the unchecked items whose id is [newSelection] with a copy, in both the items
         * and the secondary items.
         */
        fun updateSelection(newSelection: ItemId) {
            replaceMatching(items, newSelection)
            replaceMatching(secondaryItems, newSelection)
        }

        private fun replaceMatching(list: MutableList<SheetItem>, selection: ItemId) {
            // The loop covers the whole list, so every item with a matching id is handled, not
            // just the first. The replacement is made at the same index, so positions stay
            // unchanged.
            for (i in 0 until list.size) {
                val item = list[i]
                // Header, subheader and action rows carry no id and are never matched.
                if (item is CheckableItem<*>) {
                    val target = item.itemId
                    // Ids are compared with equals, so an ItemId type needs a meaningful equals
                    // for a match to be found.
                    if (target == selection) {
                        // Items that are already checked are kept as they are.
                        if (!item.checked) {
                            list[i] = item.copy()
                        }
                    }
                }
            }
        }
    }

    /**
     * Kind of indicator shown next to a selectable item.
     */
    enum class SelectionType {
        /**
         * Displays a switch which can be viewed as a toggle
         */
        SWITCH,

        /**
         * Displays a radio button
         */
        RADIO_BUTTON,

        /**
         * Displays a checkbox
         */
        CHECKBOX,
        /**
         * Shows no selection indicator
         */
        NO_INDICATOR
    }
}
