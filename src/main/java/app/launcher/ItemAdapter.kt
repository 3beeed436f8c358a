/*
 * Feeds a RecyclerView from a list of BlacklistEntry items, where each entry supplies its own view
 * type, stable id and binding, and the companion's create turns that view type into one of the
 * nested holder classes. Holders ask the adapter, as their ItemInfo2, to attach click and
 * long-click handlers when they are built. Those handlers look up the entry at the holder's
 * current adapter position and pass the event on to that entry. submitItems swaps the list either
 * wholesale or through a DiffUtil diff, and partial rebinds use integer payloads to refresh a
 * single aspect of an entry. Move and drop decisions go to the component's modelManager, and drag
 * feedback goes to its toolbarController.
 */
package app.launcher

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationActionItem
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.UsageLimitViewHolder
import dralalio.launcher.widget.WidgetViewHolder
import com.google.android.material.chip.ChipGroup
import java.io.Serializable

/**
 * Acts as its own ItemInfo2, so every holder built by create wires its clicks back into this
 * adapter. Because stable ids are switched on in init, getItemId must give each entry in the list
 * a distinct id.
 */
class ItemAdapter(private val container: LauncherComponent):
    RecyclerView.Adapter<ItemAdapter.BaseViewHolder>(), ItemMoveListener, Serializable, ItemInfo2 {

    /**
     * Positions read from holders index into this list, so it may only be swapped inside
     * submitItems, together with the matching notify calls.
     */
    var items = emptyList<BlacklistEntry>()
        private set

    /**
     * When bindListener is true, the constructor attaches click and long-click handlers to the
     * whole row view. A subclass that passes false gets no handlers unless it binds its own views.
     */
    open class BaseViewHolder(protected val component: LauncherComponent,
            listener: ItemInfo2, view: View, bindListener: Boolean = true): RecyclerView.ViewHolder(view) {
        init {
            if (bindListener) {
                listener.bindClickListener(this, view)
                listener.bindLongClickListener(this, view)
            }
        }

        /**
         * Defaults to false. In this file only ActionsNotificationViewHolder overrides it, and it
         * ties swiping to isDismissible.
         */
        open fun canSwipe() = false

        /**
         * Called from onViewDetachedFromWindow, so a row that leaves the window does not keep a
         * running view animation into its next binding.
         */
        fun cancelAnimation() {
            itemView.clearAnimation()
        }

        override fun toString(): String
            = "Gw7v2zWyf/AqaQ()"
    }

    open class HeaderViewHolder(component: LauncherComponent, listener: ItemInfo2,
            view: View, bindListener: Boolean = true): BaseViewHolder(component, listener, view, bindListener) {
        /**
         * The layout must contain header_name, since the non-null TextView type makes a missing
         * view fail when the holder is constructed.
         */
        val headerTextView: TextView = view.findViewById(R.id.header_name)
    }

    /**
     * small is passed on as bindListener, so true attaches row-wide click handlers and false
     * leaves the row unbound; create passes false.
     */
    class HeadlineViewHolder(component: LauncherComponent, listener: ItemInfo2, view: View, small: Boolean) :
        HeaderViewHolder(
            component,
            listener,
            view,
            small
        ) {
        val contentTextView: TextView = view.findViewById(R.id.header_subtext)

        init {
            // The header's typeface is taken from the component's font set once for each holder,
            // before any binding happens.
            headerTextView.typeface = component.textEditor.fontSet.pickTypeface(false, true)
        }
    }

    /**
     * Passes bindClick and bindLongClick straight to BaseIconPreference. isChecked and
     * isDismissible return the fixed true fields below, and subclasses replace them.
     */
    open class ActionViewHolder(component: LauncherComponent,
            listener: ItemInfo2, view: View, bindClick: Boolean, bindLongClick: Boolean):
        BaseIconPreference(component, listener, view, bindClick, bindLongClick) {

        val container: View = view.findViewById(2131361944)

        /**
         * May be null, because layouts without an action view skip the lookups in init.
         */
        val actionView = view.findViewById<View>(R.id.action)

        private val dismissible = true
        private val checked = true

        init {
            if (actionView != null) {
                actionView.findViewById<ImageView>(R.id.action_image)
                actionView.findViewById<TextView>(R.id.action_text)
            }
        }

        open fun isChecked(): Boolean = checked

        open fun isDismissible(): Boolean = dismissible

        override fun toString(): String
            = "HhDj3BiZeucickcXXZhWckil8chHPA{" + super.toString() + "}"

    }

    // item click & drag
    class DragTileViewHolder(component: LauncherComponent, listener: ItemInfo2, parent: ViewGroup) :
        ButtonViewHolder(
            component,
            listener,
            parent,
            ContextCompat.getDrawable(component.context, R.drawable.list_toggle_tile)!!
        ) {
        /**
         * The listener returns false, so the touch still reaches the click handler that
         * ButtonViewHolder binds. On ACTION_DOWN it also registers this holder with the
         * gridController of each HomeActivity the hub reaches.
         */
        init {
            iconContainer.setOnTouchListener { v: View?, motionEvent: MotionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    // The safe cast skips a null reference result or any activity that is not a
                    // HomeActivity.
                    component.activityEventHub.notifyActivities { ref ->
                        (ref.get() as? HomeActivity)?.gridController?.registerObserver(this)
                    }
                }
                false
            }
        }
    }

    /**
     * Inflates include_button itself and shows the drawable it is given. Along with whatever
     * BaseIconPreference binds, the click handler is also attached to the container view.
     */
    open class ButtonViewHolder(component: LauncherComponent,
            listener: ItemInfo2, parent: ViewGroup, drawable: Drawable):
        BaseIconPreference(component, listener, parent.inflateView(R.layout.include_button)) {
        val iconContainer = itemView.findViewById<View>(R.id.container)
        val buttonIcon = itemView.findViewById<ImageView>(R.id.button)

        init {
            buttonIcon.setImageDrawable(drawable)
            // Taps on the container resolve the entry by adapter position at tap time, through
            // bindClickListener.
            listener.bindClickListener(this, iconContainer)
        }

        override fun toString(): String
            = "AAj8zR+xdsImfkMsZJ1XYHI{" + super.toString() + "}"
    }

    /**
     * Subclasses only choose the layout. The star checkbox is looked up unconditionally, while the
     * container view is optional.
     */
    abstract class CheckableViewHolder(component: LauncherComponent,
            listener: ItemInfo2, parent: ViewGroup, layoutResId: Int):
        BaseIconPreference(component, listener, parent.inflateView(layoutResId)) {
        val checkBox = itemView.findViewById<CompoundButton>(R.id.star)
        val drag: View? = itemView.findViewById(R.id.container)
        init {
            // A layout without a container view gets neither the extra click handler nor the
            // drag-start registration.
            if (drag != null) {
                listener.bindClickListener(this, drag)
                // Returning false keeps the click handler bound just above working for the same
                // touch.
                drag.setOnTouchListener { view, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        component.activityEventHub.notifyActivities { ref ->
                            (ref.get() as? HomeActivity)?.gridController?.registerObserver(this)
                        }
                    }
                    false
                }
            }
        }
        override fun toString(): String
            = "Dg/vzxa8cfgqTV0BfLlcaWSv7w{" + super.toString() + "}"
    }

    class CheckableTileViewHolder(component: LauncherComponent,
            listener: ItemInfo2, parent: ViewGroup):
        CheckableViewHolder(component, listener, parent, R.layout.include_checkable_tile)

    class CheckboxViewHolder(component: LauncherComponent,
            listener: ItemInfo2, parent: ViewGroup):
        CheckableViewHolder(component, listener, parent, R.layout.include_list_star)

    /**
     * Clicks are always bound, because true is passed to ActionViewHolder, and long-click is bound
     * only when bindLongClick is true. text_container must hold app_name, secondary_text and
     * tertiary_text, or construction fails.
     */
    open class DetailViewHolder(component: LauncherComponent,
                                listener: ItemInfo2, view: View, bindLongClick: Boolean):
        ActionViewHolder(component, listener, view, true, bindLongClick) {
        private val textContainer = view.findViewById<View>(R.id.text_container)
        val appNameView: TextView = textContainer.findViewById(R.id.app_name)
        val secondaryText: TextView = textContainer.findViewById(R.id.secondary_text)
        val tertiaryText: TextView = textContainer.findViewById(R.id.tertiary_text)
        val contentView: AppCompatTextView = view.findViewById(R.id.header_subtext)
        // A notification's parts in the row: app name, title, text, time, icons and action chips
        val headerView get() = appNameView
        override val titleView get() = secondaryText
        val bodyView get() = contentView
        val timeView get() = tertiaryText
        /**
         * These views are looked up only on first access, so a layout that lacks one of these ids
         * pays nothing until the property is read.
         */
        val timeSeparator: View by lazy { itemView.findViewById(R.id.time_separator) }
        val smallIconView: ImageView by lazy { itemView.findViewById(R.id.badge_icon) }
        val largeIconView: ImageView by lazy { itemView.findViewById(R.id.leading_image) }
        val endIconView: ImageView by lazy { itemView.findViewById(R.id.header_image) }
        val actionsView: ChipGroup by lazy { itemView.findViewById(R.id.action_chip_group) }
        init {
            // hasExtraTouchTarget is open and called from this init, so an override runs before
            // the subclass's own fields are assigned. Overrides return constants, as
            // ActionsNotificationViewHolder does.
            if (hasExtraTouchTarget()) {
                val rating = view.findViewById<View>(R.id.info)
                listener.bindClickListener(this, rating)
            }
        }

        /**
         * Reports the private detailChecked flag, which starts false, instead of
         * ActionViewHolder's true.
         */
        override fun isChecked(): Boolean = detailChecked
        private var detailChecked = false

        override fun isDismissible(): Boolean = detailDismissable
        private val detailDismissable = true

        override fun toString(): String
            = "HRXv2hS4ZNogb10CYpJScWml8/pLK6MQPeNQfF8{" + super.toString() + "}"

        protected open fun hasExtraTouchTarget() = true
    }

    /**
     * Inflates include_notification and passes false, so no long-press handler is bound. Its
     * hasExtraTouchTarget returns false, so the info view is never looked up.
     */
    class ActionsNotificationViewHolder(component: LauncherComponent,
            listener: ItemInfo2, parent: ViewGroup):
        DetailViewHolder(component, listener, parent.inflateView(R.layout.include_notification), false) {
        /**
         * These three look up the same ids as DetailViewHolder's lazy largeIconView, smallIconView
         * and actionsView, but they do it eagerly at construction.
         */
        val leadingImage = itemView.findViewById<ImageView>(R.id.leading_image)
        val badgeImage = itemView.findViewById<ImageView>(R.id.badge_icon)
        val chipGroup = itemView.findViewById<ChipGroup>(R.id.action_chip_group)

        /**
         * Replaces DetailViewHolder's false with the chipChecked field declared below.
         */
        override fun isChecked(): Boolean = chipChecked

        override fun toString(): String
            = "CB/6zRO5dvABdEANbZhQZHSj8sJ0J7EvGuBYfUj5{" + super.toString() + "}"

        /**
         * Evaluated during DetailViewHolder's init, before this class's fields exist, which is why
         * it returns a constant rather than reading state.
         */
        override fun hasExtraTouchTarget(): Boolean {
            return false
        }

        /** A notification in the popup is swiped away. */
        override fun canSwipe() = isDismissible()

        private val chipChecked = true
    }

    /**
     * Relies on BaseViewHolder's default, so click and long-click handlers cover the whole row.
     */
    class InfoViewHolder(component: LauncherComponent, listener: ItemInfo2, parent: ViewGroup):
        BaseViewHolder(component, listener, parent.inflateView(R.layout.include_info)) {
        private val headerFrame = itemView.findViewById<View>(R.id.header_text_container)
        val iconFrame = itemView.findViewById<View>(R.id.icon_frame)
        val actionTextView = itemView.findViewById<TextView>(2131361840)
        val iconImageView = itemView.findViewById<ImageView>(R.id.header_image)
        val headerTextViewInfo = itemView.findViewById<TextView>(R.id.header_name)

        init {
            // The underline flag is combined with or, which keeps any paint flags already set.
            actionTextView.paintFlags = actionTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        override fun toString(): String
            = "BAnswyu0duMHdFgAboM{" + super.toString() + "}"
    }

    /**
     * Whatever the holder, the toolbar controller is cleared; the holder itself is not consulted.
     */
    override fun onItemCleared(holder: BaseViewHolder) {
        container.toolbarController.clear()
    }

    /**
     * The entry's getPosition value serves as the view type, and create maps it to a holder class.
     * A value that create does not list throws SwitchCaseException.
     */
    override fun getItemViewType(position: Int): Int
        = items[position].getPosition()

    /**
     * With stable ids on, RecyclerView relies on these values to track rows across changes, so two
     * entries sharing an id would be treated as one row.
     */
    override fun getItemId(position: Int): Long
        = items[position].getItemId()

    override fun bindClickListener(holder: BaseViewHolder, view: View) {
        view.setOnClickListener {
            // Position is read at click time, not captured at bind time, so moves made since
            // binding are respected. NO_POSITION, for a holder being removed, drops the tap.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                items[position].handleTap(holder, it)
            }
        }
    }

    /**
     * Vibrates only when the entry's level has bit 4 set and the toolbar controller matches its
     * app entry against the holder's icon view. For example, level 6 qualifies because 6 and 4 is
     * 4, while level 3 does not. Holders that are not BaseIconPreference are ignored.
     */
    override fun onIconLoaded(holder: BaseViewHolder, changed: Boolean) {
        val hsi = getItemAt(holder)
        val viewHolder = holder as? BaseIconPreference
        if (viewHolder != null) {
            if (hsi != null && (hsi.getLevel() and 4) != 0) {
                // An entry with bit 4 set must be an AppRow, since this cast is unchecked and
                // throws for any other type.
                if (container.toolbarController.matches((hsi as AppRow).entry, viewHolder.iconImageView)) {
                    LauncherShortcuts.vibrate(container.context)
                }
            } else if (hsi == null) {
                ErrorReporter.logException(RuntimeException("hsi == null || viewHolder.iconImageView == null"))
            }
        }
    }

    /**
     * Also checks the upper bound, so a stale position beyond a list that has just shrunk yields
     * null instead of an exception.
     */
    override fun getItemAt(holder: RecyclerView.ViewHolder): BlacklistEntry? {
        val position = holder.adapterPosition
        return if (position != RecyclerView.NO_POSITION && position < items.size)
            items[position]
        else null
    }

    /**
     * Full bind. The payload overload below falls back to the same call when it receives no
     * payloads.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        items[position].updateVisibility(holder)
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.cancelAnimation()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Only sends the removal notice for the holder's current position; a holder without a position
     * sends nothing.
     */
    override fun onItemDismissed(holder: BaseViewHolder) {
        val index = holder.adapterPosition
        if (index != RecyclerView.NO_POSITION) {
            notifyItemRemoved(index)
        }
    }

    /**
     * modelManager alone allows or refuses the move, and this method touches neither items nor any
     * notifications.
     */
    override fun moveItem(fromIndex: Int, toIndex: Int): Boolean
        = container.modelManager.canMoveItem(fromIndex, toIndex)

    /**
     * Returns false when the holder has no position, so the long press is not consumed.
     */
    fun onItemLongClick(holder: BaseViewHolder, view: View): Boolean {
        val index = holder.adapterPosition
        return if (index != RecyclerView.NO_POSITION) {
            items[index].handleLongPress(holder, view)
        } else {
            false
        }
    }

    /**
     * The entry receives its own current index together with the offset reported by the move
     * listener.
     */
    override fun onItemReordered(holder: BaseViewHolder, offset: Int) {
        val index = holder.adapterPosition
        if (index != RecyclerView.NO_POSITION) {
            items[index].onItemMoved(index, offset)
        }
    }

    /**
     * Delegates to onItemLongClick, so the position lookup happens at press time.
     */
    override fun bindLongClickListener(holder: BaseViewHolder, view: View) {
        view.setOnLongClickListener {
            this@ItemAdapter.onItemLongClick(holder, it)
        }
    }

    /**
     * Payloads are plain ints: 1 rebinds a TouchBoundsItem through bindHolder, 2 refreshes a
     * MediaHsi, and 3 lets a NotificationActionItem handle selection. Any other value, or an entry
     * of the wrong type, is skipped. For example, payloads [1, 3] on an entry that is only a
     * TouchBoundsItem call bindHolder once and nothing else.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: List<Any>) {
        // An empty payload list is RecyclerView's request for a full rebind, so the entry's
        // complete updateVisibility runs.
        if (payloads.isEmpty()) {
            items[position].updateVisibility(holder)
            return
        }
        val item = items[position]
        for (payload in payloads) {
            when (payload) {
                1 -> if (item is TouchBoundsItem) {
                    item.bindHolder(holder)
                }

                3 -> (item as? NotificationActionItem)?.handleSelection(holder)
                2 -> (item as? MediaHsi)?.updateVisibility(holder)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        create(container, this, parent, viewType)

    /**
     * Pinned entries span 2 grid cells and all others span 1, which suits a grid's span size
     * lookup.
     */
    fun getSpanSize(position: Int): Int {
        val item = items[position]
        return if (item.isPinned()) {
            2
        } else {
            1
        }
    }

    /**
     * Ignores which holder was attached and notifies modelManager on every attach.
     */
    override fun onHolderAttached(holder: RecyclerView.ViewHolder) {
        container.modelManager.onAdapterAttached()
    }

    override fun canDrop(item: BlacklistEntry): Boolean
        = container.modelManager.isTouchBoundsChecked(item)

    /**
     * setHasStableIds cannot be changed once observers are registered, so it is set here in the
     * constructor, before any RecyclerView can attach.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * When the current list is empty, the new items are inserted in one range. With replace, a
     * remove-all for the old size comes first, then the swap, then an insert-all for the new size.
     * For example, 3 old and 5 new items send remove(0, 3) followed by insert(0, 5). Otherwise
     * DiffUtil works out the individual moves and changes.
     */
    fun submitItems(itemList: List<BlacklistEntry>, replace: Boolean) {
        if (items.isEmpty()) {
            items = itemList
            notifyAllInserted()
            return
        }
        if (replace) {
            // Must run before the swap, because notifyAllRemoved reads items.size.
            notifyAllRemoved()
            items = itemList
            notifyAllInserted()
        } else {
            val oldItems = items
            val newItems = itemList
            // The diff runs synchronously on the calling thread, so its cost grows with the length
            // of both lists.
            val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(oldItems, newItems))
            // The list is swapped before dispatching, so that RecyclerView sees the new contents
            // while it applies the updates.
            items = newItems
            diffResult.dispatchUpdatesTo(this)
        }
    }

    private fun notifyAllInserted() = notifyItemRangeInserted(0, items.size)

    fun notifyAllChanged() = notifyItemRangeChanged(0, items.size)

    internal fun notifyAllRemoved() = notifyItemRangeRemoved(0, items.size)

    /**
     * Returns the first AppRow whose entry equals info, or -1 when there is none.
     */
    fun indexOfItem(info: ItemInfo): Int {
        return items.indexOfFirst { it is AppRow && it.entry == info }
    }



    /**
     * Identity is hasSameId and contents are hasSameStateAndPosition. There is no getChangePayload
     * override, so a row whose contents change gets a full rebind with empty payloads.
     */
    private class ItemDiffCallback(
        private val oldItems: List<BlacklistEntry>,
        private val newItems: List<BlacklistEntry>
    )
        : DiffUtil.Callback() {

        override fun getOldListSize() = oldItems.size

        override fun getNewListSize() = newItems.size

        override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
            oldItems[oldPosition].hasSameId(newItems[newPosition])

        override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
            oldItems[oldPosition].hasSameStateAndPosition(newItems[newPosition])
    }

    companion object {
        // viewType is the value returned by BlacklistEntry.viewType()
        fun create(
            container: LauncherComponent,
            adapter: ItemInfo2,
            parent: ViewGroup,
            viewType: Int
        ) = when (viewType) {
            // View types not listed here, for example 7, 21 or 23, fall through to
            // SwitchCaseException.
            0 -> {
                val view = parent.inflateView(R.layout.include_list)
                BaseIconPreference(container, adapter, view)
            }
            // Type 1 passes false, so its row gets no click or long-click handlers and taps on it
            // do nothing.
            1 -> {
                val view = parent.inflateView(2131558506)
                BaseViewHolder(container, adapter, view, false)
            }
            2 -> AtAGlanceTile(container, adapter, parent)
            3 -> InfoViewHolder(container, adapter, parent)
            4 -> {
                val view = parent.inflateView(R.layout.include_list_extended)
                DetailViewHolder(container, adapter, view, true)
            }
            5 -> {
                ActionsNotificationViewHolder(container, adapter, parent)
            }
            6 -> {
                MediaHsiViewHolder(container, adapter, parent)
            }
            13 -> {
                val view = parent.inflateView(R.layout.include_section_header_small)
                HeaderViewHolder(container, adapter, view)
            }
            // Types 9 and 19 inflate the same layout and differ only in the bindLongClick
            // argument, which type 9 sets to false.
            9 -> {
                val view = parent.inflateView(2131558430)
                BaseIconPreference(container, adapter, view, bindLongClick = false)
            }
            16 -> {
                val view = parent.inflateView(R.layout.include_list_multiline)
                IconTextPreference(container, adapter, view, false)
            }
            15 -> {
                val view = parent.inflateView(R.layout.include_section_header)
                BaseIconPreference(container, adapter, view, bindLongClick = false)
            }
            17 -> UsageLimitViewHolder(container, adapter, parent)
            18 -> {
                val view = parent.inflateView(R.layout.include_widget_row)
                WidgetViewHolder(container, adapter, view)
            }
            19 -> {
                val view = parent.inflateView(2131558430)
                BaseIconPreference(container, adapter, view)
            }
            20 -> {
                val view = parent.inflateView(R.layout.include_widget_failed)
                WidgetViewHolder(container, adapter, view)
            }
            22 -> SearchTile(container, adapter, parent, false)
            25 -> ShortcutTile(container, adapter, parent)
            26 -> {
                // The !! throws at holder creation if the drawable resource cannot be loaded.
                val drawable: Drawable = ContextCompat.getDrawable(container.context, 2131230905)!!
                ButtonViewHolder(container, adapter, parent, drawable)
            }
            14 -> {
                val view = parent.inflateView(R.layout.include_muliline_extended)
                HeaderViewHolder(container, adapter, view)
            }
            10 -> CheckableTileViewHolder(container, adapter, parent)
            11 -> CheckboxViewHolder(container, adapter, parent)
            27 -> {
                val view = parent.inflateView(R.layout.include_headline)
                HeadlineViewHolder(container, adapter, view, false)
            }
            24 -> {
                val view = parent.inflateView(2131558511)
                BaseIconPreference(container, adapter, view, bindLongClick = false)
            }
            12 -> DragTileViewHolder(container, adapter, parent)
            // Types 8 and 27 are the header holders built without row-wide click handlers, while
            // types 13 and 14 keep BaseViewHolder's default binding.
            8 -> {
                val view = parent.inflateView(2131558509)
                HeaderViewHolder(container, adapter, view, false)
            }
            else -> throw SwitchCaseException(viewType)
        }
    }

    /** The pro page's names for a sorted list's items ([SortedItems.Diffable]). */
    interface Diffable<T> : SortedItems.Diffable<T> {
        fun isSameItem(other: T): Boolean

        fun isSameContent(other: T): Boolean

        fun getViewType(): Int

        /**
         * The stable id is the view type, so every item of the same type shares one stableId.
         */
        override val stableId: Int get() = getViewType()

        override fun areContentsTheSame(other: T) = isSameItem(other)

        override fun hasSameContent(other: T) = isSameContent(other)
    }
}
