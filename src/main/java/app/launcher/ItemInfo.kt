/*
 * Base class for a launcher list item tied to an entry key and an owning package-user. Subclasses
 * fill its display fields through bind, supply createIcon and onOpen, and opt into persisting,
 * pinning, dragging or removal by overriding the boolean and removal hooks. Icons are created
 * lazily on the IO dispatcher, cached, and handed to tiles or a removal dialog from coroutines
 * launched on the app. Equality and hashing rest only on info, while row and column feed the
 * companion's comparators, one of which a preference selects for ordering items.
 */
package app.launcher

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ItemInfo(
    protected val app: CoreComponent,
    private val container: PackageUser,
    val info: EntryKey
) : ListItem {

    protected val context: Context = app.context

    private var icon: Drawable? = null
    /**
     * Tracked apart from icon, so a null result from createIcon can still count as loaded.
     */
    private var iconLoaded = false

    private lateinit var itemId: String
    private lateinit var subtitle: String

    private var position: Int = 0

    open lateinit var category: dralalio.launcher.scrollbar.ListItem
        protected set

    private var lastUpdate = 0L

    /**
     * Written by bind and setRow and read through getRow and getColumn, which the smart comparator
     * uses.
     */
    private val row = AtomicInteger()
    private val column = AtomicInteger()

    fun getInfoType() = info.type
    fun getRow() = row.get()
    fun getColumn() = column.get()

    protected fun bind(
        id: Int,
        itemId: String,
        subtitle: String,
        icon: Drawable?,
        position: Int,
        cat: dralalio.launcher.scrollbar.ListItem,
        row: Int,
        column: Int
    ) {
        // Guards against binding display data from a different entry than the one this item was
        // constructed with.
        if (id != info.id) {
            throw IllegalArgumentException("id doesn't match: $id vs ${info.id}")
        }

        this.itemId = itemId
        this.subtitle = subtitle
        this.position = position
        this.category = cat
        this.row.set(row)
        this.column.set(column)

        setIcon(icon)
        // Passing a null icon leaves the item unloaded, so the first loadIconAsync call will run
        // createIcon.
        setIconLoaded(getIcon() != null)
    }

    open fun isPersistable(): Boolean = false

    fun requirePersistable(): ItemInfo {
        // Validation runs before the persistable check; returning this lets a caller chain
        // straight into persisting.
        info.validate()

        if (!isPersistable()) {
            throw IllegalStateException("ItemInfo can only be persisted if isPersistable is set to true")
        }
        return this
    }

    fun setRow(value: Int) {
        row.set(value)
    }

    open fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    open fun setIconLoaded(loaded: Boolean) {
        this.iconLoaded = loaded
    }

    fun getPosition() = position

    open fun canDrag(): Boolean = false

    fun getItemId() = itemId

    fun getSubtitle() = subtitle

    fun getContainer() = container

    fun getContainerTitle() = container.packageName

    /** How much the item is used, from 0 (rarely); the most-used feed ranks by it. */
    var tier = 0

    /** Lets the next [allowRefresh] through. */
    fun invalidate() {
        lastUpdate = 0L
    }

    // Allows at most one refresh every 30 minutes
    fun allowRefresh(now: Long): Boolean {
        // Example: lastUpdate 0 and now 1,000 passes and sets lastUpdate to 1,801,000; now
        // 1,000,000 is then refused, while now 1,801,000 passes again because only a strictly
        // smaller value is refused.
        if (now < lastUpdate) {
            return false
        }
        lastUpdate = now + 30 * 60 * 1000
        return true
    }

    /** The app (package and user) that the item belongs to. */
    val key: PackageUser get() = getContainer()

    val label: CharSequence get() = getDisplayName()

    fun removeFrom(launcher: LauncherComponent) = onItemRemoved(launcher)

    override suspend fun loadIcon(host: Any) {
        loadIconAsync()
    }

    suspend fun loadIconAsync(): Drawable? {
        if (isIconLoaded()) {
            return getIcon()
        }

        // createIcon runs on the IO dispatcher; the cached fields are set after withContext
        // returns.
        val icon = withContext(Dispatchers.IO) {
            createIcon()
        }
        this.setIcon(icon)
        // Marked loaded even when createIcon returned null, so later calls return null without
        // calling createIcon again.
        this.setIconLoaded(true)

        return getIcon()
    }

    fun setImageAsync(tile: BaseIconPreference) {
        if (isIconLoaded()) {
            tile.setImage(getIcon())
            return
        }

        // The tile keeps the loading job
        tile.setLoadJob(app.launch {
            loadIconAsync()
            // Skips setting the image when the job was cancelled while the icon was loading.
            if (!isActive) return@launch
            tile.setLoadedImage(getIcon())
        })
    }

    fun openRemoveConfirmationDialog(id: Int,
                                     onConfirm: (ActionSheetDialog, View) -> Unit) {
        app.launch {
            // The dialog is shown only after the icon is available, either cached or freshly
            // created.
            val icon = loadIconAsync()

            app.dialogManager.show {
                setButtonText(getItemId())
                setIcon(icon, false)
                setTexts(id)
                setPositiveButton(2131820652, onConfirm)
            }
        }
    }

    override fun getDisplayName(): CharSequence {
        return itemId
    }

    override fun getIcon(): Drawable? {
        return icon
    }

    override fun isIconLoaded(): Boolean {
        return iconLoaded
    }

    override fun isDeletable(): Boolean {
        return false
    }

    /**
     * Two items are equal when their info matches, regardless of itemId, subtitle, icon or
     * position.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ItemInfo) {
            return false
        }

        return info == other.info
    }

    override fun hashCode(): Int {
        return info.hashCode()
    }

    override fun toString(): String {
        return "$itemId($info)"
    }

    open fun canPin(): Boolean = false

    /** The item's kind bits (an app's flags; 0x10 a media app). */
    open fun extractKind(): Long = 0L

    open fun isVisible(): Boolean = true

    open fun canOpen() = true

    abstract fun onOpen(launcher: LauncherComponent, v: View? = null,
                        origin: BlacklistEntry? = null,
                        opts: Bundle? = ViewAnimations.makeClipRevealOptions(v))

    /**
     * Subclasses that do not override this make removeFrom throw UnsupportedOperationException.
     */
    open fun onItemRemoved(launcher: LauncherComponent) { throw UnsupportedOperationException() }
    open fun onBoundsChanged(launcher: LauncherComponent, bounds: Rect, opts: Bundle?) {}

    abstract override fun createIcon(): Drawable?

    open fun isDragging(): Boolean {
        return false
    }

    protected fun open(launcher: LauncherComponent, origin: BlacklistEntry) {
        app.eventLogger.logItemOpen(launcher, this, origin)
    }

    companion object {
        private val SMART_SORT_COMPARATOR = object : Comparator<ItemInfo> {
            override fun compare(first: ItemInfo, second: ItemInfo): Int {
                // Order: category ascending, then row and column descending, then subtitle
                // ascending, then info id descending.
                var ret = first.category.compareTo(second.category)
                if (ret != 0) return ret

                // Example: rows 3 and 5 give 5 - 3 = 2, so the item in row 5 sorts first.
                ret = second.getRow() - first.getRow();
                if (ret != 0) return ret

                ret = second.getColumn() - first.getColumn();
                if (ret != 0) return ret

                ret = first.getSubtitle().compareTo(second.getSubtitle())
                if (ret != 0) return ret

                return second.info.id - first.info.id
            }
        }

        private val TITLE_SORT_COMPARATOR = object : Comparator<ItemInfo> {
            override fun compare(first: ItemInfo, second: ItemInfo): Int {
                var ret = first.category.compareTo(second.category)
                if (ret != 0) return ret

                // Without row and column, items in one category are ordered by subtitle, with ties
                // broken by descending info id.
                ret = first.getSubtitle().compareTo(second.getSubtitle())
                if (ret != 0) return ret

                return second.info.id - first.info.id
            }
        }

        fun getComparator(app: CoreComponent) =
            if (app.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)) {
                SMART_SORT_COMPARATOR
            } else {
                TITLE_SORT_COMPARATOR
            }
    }

    /** The popup's names for an item: it opens when it can be pinned; its title; its package and user. */
    val isOpenable get() = canPin()
    val titleText get() = getDisplayName()
    val packageUser get() = getContainer()

    /** An app has one action, its launch. */
    val actionCount get() = 1
}
