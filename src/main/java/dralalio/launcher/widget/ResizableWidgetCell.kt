/*
 * Wraps an app widget shown in the launcher's list as an item, holding its width as a percentage,
 * its height in pixels, a flag bit set and an alignment mode. These values are loaded from a
 * WidgetInfo and written back through the widget DAO. applyProviderInfo sets the resize minimums,
 * and setBaseHeight, setWidthPercent and setSizeFlag mark the size stale. updateWidgetSize then
 * recomputes margins and pixel width, lays out the host view and posts the new size to it. The
 * sizeUpToDate field is what ties these calls together.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.updateLayoutParams

import app.launcher.ComponentKey
import androidx.core.content.ContextCompat
import app.launcher.EntryKey
import app.launcher.ItemInfo
import app.launcher.BlacklistEntry
import app.launcher.PackageUser
import app.launcher.ScaledDrawable
import app.launcher.logError

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.SwitchCaseException

import kotlin.math.max
import kotlin.math.min

class ResizableWidgetCell(core: CoreComponent, widgetInfo: WidgetInfo) : ItemInfo(core, PackageUser(core, widgetInfo.label, widgetInfo.lastUpdate), EntryKey(widgetInfo.widgetId, 1)) {
    private val horizontalResizable = true
    private val configurable = true
    private val autoSizeEnabled = true

    override fun isPersistable() = autoSizeEnabled

    private var sizeUpToDate = false
    private var flags: Int = 0
    private var minResizeHeight: Int = 0
        set(value) {
            field = value
            height = max(value, baseHeight)
        }
    private val grid = core.preferenceStore
    var cellX: Int = 0
    private var resizedWidth: Int = 0
    private var widthPercent: Int = 0
    var height: Int = 0
        private set

    private var baseHeight: Int = 0
    var widgetId = 0
    var intent: Intent? = null
    var alignMode = 0

    /**
     * Height is stored in dp by dividing pixels by density, so 300 px at density 2.0 is saved as
     * 150.
     */
    fun applyResizeToHost() {
        app.database.widgetDao().updateSize(info.id,
                widthPercent, (height / context.resources.displayMetrics.density).toInt())
    }

    fun applyProviderInfo(providerInfo: AppWidgetProviderInfo) {
        context.resources.let {
            // The larger of the provider's minimum and the resource minimum wins.
            minResizeWidth = max(providerInfo.minResizeWidth, it.getDimensionPixelSize(R.dimen.widget_cell_min_width))
            // Assigning through the setter also updates height, so the clamp bounds feed straight
            // into the displayed height.
            minResizeHeight = providerInfo.minResizeHeight.coerceIn(it.getDimensionPixelSize(R.dimen.widget_cell_min_height),
                    it.getDimensionPixelSize(R.dimen.widget_cell_max_height))
            minHeight = providerInfo.minHeight
        }
    }

    override fun createIcon(): Drawable {
        val colorized = ScaledDrawable(context, ContextCompat.getDrawable(context, R.drawable.widget_icon_placeholder)!!, ContextCompat.getColor(context, R.color.colorSurface1),
                ContextCompat.getColor(context, R.color.colorContentTertiary))
        return colorized
    }

    private var minResizeWidth: Int = 0

    override fun canDrag() = horizontalResizable

    override fun canPin() = configurable

    var minHeight = 0
        private set

    /** The height the resize sheet's widget handle sets. */
    val paddingHeight get() = height

    fun setPaddingHeight(value: Int) = setBaseHeight(clampHeight(value))

    /** The allowed height nearest to [height]. */
    fun nearest(height: Int) = clampHeight(height)

    /**
     * Keeps the height between the current resize minimum and the max dimension resource, the same
     * upper bound applyProviderInfo uses.
     */
    fun clampHeight(height: Int): Int {
        val minResizeHeight = minResizeHeight
        val maxResizeHeight = context.resources.getDimensionPixelSize(R.dimen.widget_cell_max_height)
        return height.coerceIn(minResizeHeight, maxResizeHeight)
    }

    val binding = ComponentKey(getContainer(), widgetInfo.componentName)

    /**
     * widgetId must be assigned before applyWidgetInfo runs, because that method compares the
     * incoming category against it and throws on a mismatch.
     */
    init {
        this.widgetId = widgetInfo.category
        applyWidgetInfo(widgetInfo)
    }

    fun applyWidgetInfo(widgetInfo: WidgetInfo) {
        if (widgetInfo.category != widgetId) {
            throw IllegalArgumentException("Widget id doesn't match")
        }

        widthPercent = widgetInfo.widthPercent
        // WidgetInfo holds the height in dp, and it is converted to pixels here.
        baseHeight = (widgetInfo.minHeight * context.resources.displayMetrics.density).toInt()
        flags = widgetInfo.minHeight2
        alignMode = widgetInfo.columns

        this.bind(widgetInfo.widgetId, widgetInfo.iconUri, widgetInfo.description, null,
                0, ListItem.sharedInstance, 0, 0)
    }

    /**
     * index is used as a bit mask, not a bit position, so several bits can be set or cleared at
     * once.
     */
    fun setFlag(index: Int, value: Boolean) {
        if (value) {
            flags = flags or index
        } else {
            flags = flags and index.inv()
        }
    }

    fun hasFlag(index: Int): Boolean {
        // True only when every bit of the mask is set: with flags 0b0101, mask 0b0100 gives true
        // and mask 0b0110 gives false.
        return flags and index == index
    }

    /**
     * Clears sizeUpToDate so the next updateWidgetSize recomputes the layout instead of returning
     * early.
     */
    fun setBaseHeight(value: Int) {
        baseHeight = value
        height = value
        sizeUpToDate = false
    }

    fun setWidthPercent(value: Int) {
        widthPercent = value
        sizeUpToDate = false
    }

    /** The home list binds the widget again, at its new size. */
    fun refresh() = dralalio.launcher.core.LauncherApplication.getComponent(context).modelManager.refresh()

    fun persistFlags() {
        app.database.widgetDao().setFlags(info.id, flags)
    }

    /**
     * Returns early when the size is current and force is false, and logs and returns while the
     * root is not yet laid out. It throws if any size input is zero or negative.
     */
    fun updateWidgetSize(root: View, hostView: AppWidgetHostView, force: Boolean) {
        if (sizeUpToDate && !force) {
            // Size is already ok
            return
        } else if (root.width <= 0) {
            val re = RuntimeException("Root view width is zero. Aborting updating widget size")
            re.logError()
            return
        } else if (minResizeWidth <= 0 || minResizeHeight <= 0 || root.width <= 0 || height <= 0) {
            throw IllegalStateException("At least one widget dimension is invalid (<= 0): containerWidth=${root.width}, "
                    + "minResizeWidth=$minResizeWidth, "
                    + "minResizeHeight=$minResizeHeight, "
                    + "height=$height")
        }

        // Full width of the root including its current margins.
        val rootParams = root.layoutParams as ViewGroup.MarginLayoutParams
        // Margins are added back because this method overwrites them below; measuring the bare
        // width alone would give a different result after the first call.
        val actualWidth = root.width + rootParams.marginStart +
                rootParams.marginEnd

        val resources = context.resources
        val widgetHandle = resources.getDimensionPixelSize(R.dimen.widget_cell_handle_width)
        val largeMarginSize = resources.getDimensionPixelSize(R.dimen.widget_cell_align_margin_size)
        // Mode 0 gives start 0 and end -(large margin - handle width); mode 1 gives start -handle
        // width and end -large margin. These negative margins let the root extend past its
        // parent's edges.
        val alignMargin = when (alignMode) {
            0 -> 0 to -(largeMarginSize - widgetHandle)
            1 -> -widgetHandle to -largeMarginSize
            else -> throw SwitchCaseException(alignMode)
        }

        root.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            marginStart = alignMargin.first
            marginEnd = alignMargin.second
        }

        // Subtracting the negative margins widens the space: actualWidth 1000, handle 16, large
        // margin 32 and no padding give 1048 in mode 1.
        val maxAvailableWidth = actualWidth - alignMargin.first - alignMargin.second - root.paddingStart - root.paddingEnd
        // The width is the percentage of the available space, but never less than minResizeWidth
        // capped at that space. With 50% of 1000 = 500 and a minimum of 600 the result is 600;
        // with a minimum of 1200 it is 1000.
        resizedWidth = max((widthPercent / 100f * maxAvailableWidth.toFloat()).toInt(),
                min(maxAvailableWidth, minResizeWidth))

        // height could be changed too
        Handler(Looper.getMainLooper()).post(
                SizeUpdateTask(
                        hostView,
                        (resizedWidth / context.resources.displayMetrics.density).toInt(),
                        (height / context.resources.displayMetrics.density).toInt())
        )

        // Bit 6 (value 64), set by setSizeFlag, picks start gravity; otherwise the widget is
        // centered.
        hostView.layoutParams = FrameLayout.LayoutParams(resizedWidth, height, if (hasFlag(1 shl 6)) Gravity.START else Gravity.CENTER_HORIZONTAL)

        sizeUpToDate = true
    }

    /**
     * The low six bits are checked separately from bit 6, and clearFlags clears only those six
     * while keeping bit 6 and above.
     */
    fun hasNoStateFlags() = (flags and 0x3f) == 0

    fun clearFlags() {
        flags = flags and (0x3f).inv()
    }

    /**
     * Marks the size stale so the next updateWidgetSize reapplies the gravity tied to bit 6.
     */
    fun setSizeFlag(wasResized: Boolean) {
        sizeUpToDate = false

        var newFlags = flags
        val flag = 1 shl 6
        if (wasResized) {
            newFlags = newFlags.or(flag)
        } else {
            newFlags = newFlags and flag.inv()
        }

        flags = newFlags
    }

    private class SizeUpdateTask(private val view: AppWidgetHostView,
                                 private val width: Int,
                                 private val height: Int) : Runnable {

        /**
         * The same width and height are passed as both the minimum and maximum size, with no
         * options bundle.
         */
        override fun run() {
            // Changing dimensions
            view.updateAppWidgetSize(null, width, height, width, height)
        }
    }

    override fun onItemRemoved(launcher: LauncherComponent) {
        // The widget is removed only from the dialog's confirm callback.
        openRemoveConfirmationDialog(R.string.widget_resize_warning) { _, _ ->
            with(launcher) {
                widgetManager.removeWidget(this@ResizableWidgetCell)
            }
        }
    }

    override fun onOpen(launcher: LauncherComponent, view: View?, item: BlacklistEntry?, anchor: Bundle?) = Unit
}
