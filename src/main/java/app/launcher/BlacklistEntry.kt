/*
 * Base for list rows that carry an id, a fixed position and a state bit field in which bit 1 means
 * enabled. Equality and hashing use only the id, so rows with the same id are equal whatever their
 * state. Taps and long presses dispatch on the row's concrete kind: ClickableItem rows go to
 * onClick, and AppRow rows open their entry or show DetailsDialog. updateVisibility reads the
 * enabled bit to show or hide the holder's view, and only enabled rows are bound through
 * bindHolder.
 */
package app.launcher

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

abstract class BlacklistEntry(
    protected val launcher: LauncherComponent,
    private val position: Int,
    private val id: Long = IdGenerator.nextId()
) {
    private var selected: Boolean = false
    /**
     * Renames the JVM accessors so they do not clash with the explicit getLevel and setLevel
     * below.
     */
    @get:JvmName("levelValue") @set:JvmName("levelValue")
    protected var level: Int = 0
    protected val context: Context = launcher.context
    private val presenter: ProfileStore = launcher.modelManager
    // Bit flags: 1 = enabled, 2 = set through setFlagTwo
    private var state: Int = 1

    open fun bindHolder(holder: ItemAdapter.BaseViewHolder) = onBindViewHolderInternal(holder)

    /** Binds the row's views: the form the preview rows override. */
    open fun onBindViewHolderInternal(holder: ItemAdapter.BaseViewHolder) = Unit

    companion object

    protected fun getPresenter(): ProfileStore {
        return this.presenter
    }

    open fun getState(): Int {
        return this.state
    }

    /**
     * Sets or clears bit 2 through setState and leaves bit 1 alone; for example, state 1 with true
     * becomes 3, and false then returns it to 1.
     */
    fun setFlagTwo(flag: Boolean) {
        setState(if (flag) getState() or 2 else getState() and 2.inv())
    }

    fun getItemId(): Long {
        return this.id
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    /**
     * Enables the row only when its scrollbar state equals the given one; null always disables it,
     * because getScrollbarState never returns null.
     */
    fun updateScrollbar(scrollbarState: ListItem?) {
        setEnabledFlag(getScrollbarState() == scrollbarState)
    }

    fun getPosition(): Int {
        return this.position
    }

    /**
     * Default for rows that do not override it; updateScrollbar compares against this value.
     */
    open fun getScrollbarState(): ListItem {
        return ListItem.sharedInstance
    }

    open fun isSelected(): Boolean {
        return this.selected
    }

    /** The popup's names: the row's view type, its long press, its swipe. */
    val viewType get() = getPosition()
    fun handleLongTap(holder: ItemAdapter.BaseViewHolder, view: View) = handleLongPress(holder, view)
    fun onPositionChanged(fromPosition: Int, toPosition: Int) = onItemMoved(fromPosition, toPosition)

    open fun onItemMoved(fromPosition: Int, toPosition: Int) {
        this.presenter.onItemInserted(fromPosition)
    }

    open fun setState(value: Int) {
        this.state = value
    }

    fun updateVisibility(holder: ItemAdapter.BaseViewHolder) {
        val enabled = isEnabled()
        // Writes visibility only when it disagrees with the enabled bit; 0 is View.VISIBLE and 4
        // is View.INVISIBLE, so hidden rows keep their space.
        if (enabled != (holder.itemView.visibility == 0)) {
            holder.itemView.visibility = if (enabled) 0 else 4
        }
        // Disabled rows skip binding and keep their old content while hidden.
        if (!enabled) {
            return
        }
        bindHolder(holder)
    }

    open fun setEnabledFlag(enabled: Boolean) {
        setState(if (enabled) getState() or 1 else getState() and 1.inv())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Any BlacklistEntry with the same id is equal, even one of another subclass; null and
        // other types fail the safe cast and give false.
        return (other as? BlacklistEntry)?.id == this.id
    }

    open fun hasSameId(item: BlacklistEntry): Boolean {
        return item.id == this.id
    }

    /** A tap: a clickable row acts, an app row opens its app. */
    open fun handleTap(holder: ItemAdapter.BaseViewHolder, view: View): Boolean {
        // ClickableItem is checked first, so a row that is also an AppRow clicks instead of
        // opening.
        if (this is ClickableItem) {
            onClick(holder, view)
            return true
        }
        if (this is AppRow) {
            entry.onOpen(launcher, view, this)
            return true
        }
        return false
    }

    /** A long press: an app row opens its details menu. */
    open fun handleLongPress(holder: ItemAdapter.BaseViewHolder, view: View): Boolean {
        if (this is AppRow) {
            val entry = this.entry
            // Entries that cannot be pinned return false and leave the press unconsumed.
            if (!entry.canPin()) {
                return false
            }
            DetailsDialog.showFromView(launcher, holder.itemView, entry)
            return true
        }
        return false
    }

    open fun hasSameStateAndPosition(item: BlacklistEntry): Boolean {
        // Compares the whole state int, so rows differing only in bit 2 are unequal.
        return item.getState() == getState() && item.position == this.position
    }

    /**
     * Returns true only when it switched a disabled row on; an already enabled row returns false
     * and stays unchanged.
     */
    fun tryEnable(): Boolean {
        var z = true
        if (isEnabled()) {
            z = false
        } else {
            setEnabledFlag(true)
        }
        return z
    }

    /** A row that spans the grid's full width. */
    open fun isPinned(): Boolean = false

    /** The home page's section of the row, and its place in it: the home page sorts its rows by both. */
    open fun type(): ClockType = ClockType.NONE

    open fun index(): Int = 0

    open fun isEnabled(): Boolean {
        // Masks out bit 2, so state 3 reads as enabled and state 2 as disabled.
        return (getState() and 1) == 1
    }

    open fun getLevel(): Int {
        return this.level
    }

    open fun onClick(holder: ItemAdapter.BaseViewHolder, view: View) {}

    protected open fun setLevel(value: Int) {
        this.level = value
    }

    override fun toString(): String {
        return "BTTD(Ow7v2ymkY/E=" + this.position + ", JAM=" + this.id + ")"
    }
}
