/*
 * Computes pixel positions and heights for a launcher's favorites area from the screen height,
 * window insets, the theme's action bar size and dimension resources, and stores two user
 * settings: the clock row count and the top padding as a fraction. onScreenSizeChanged refreshes
 * the cached heights in a fixed order and then notifies listeners. applyWindowInsets only stores
 * new insets, so the cached heights keep the insets from the last onScreenSizeChanged call. Inset
 * getters read the stored insets each time they are called.
 */
package app.launcher

import kotlin.math.roundToInt
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.WindowInsets
import androidx.core.content.edit
import dralalio.launcher.util.SdkVersionFlags
import kotlin.math.max

class FavoritesLayout(private val context: Context, private val preferences: SharedPreferences) {
    /**
     * Called with this layout after each onScreenSizeChanged, and once at registration when
     * addListener is asked to.
     */
    interface LayoutListener {
        fun onLayoutChanged(layout: FavoritesLayout)
    }

    companion object {
        fun getScaledDensity(context: Context): Float {
            return context.resources.displayMetrics.scaledDensity
        }

        fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }
    }

    /**
     * Starts at 0 and is assigned elsewhere; here it is only the minimum in
     * computeFavoritesHeight(widgetMinHeight).
     */
    var cellSize: Int = 0

    /**
     * Pixels per dp, read once; converts the 80dp and 500dp limits and widget minimum sizes.
     */
    val density = getDensity(context)
    val scale get() = density

    val scaledDensity = getScaledDensity(context)

    init {
        // The looked-up size is not used.
        context.resources.getDimensionPixelSize(2131165624)
    }

    /**
     * Stays 0 until onScreenSizeChanged runs, so heights derived before then start from zero.
     */
    var screenHeight: Int = 0
        private set
    private var bottomPadding: Int = 0
    var actionBarHeight: Int = 0
        private set
    var favoritesHeight: Int = 0
        private set
    var favoritesTopPadding: Int = 0
    /**
     * Null until applyWindowInsets stores insets; until then every inset getter yields 0.
     */
    private var windowInsets: WindowInsets? = null

    private val listeners = mutableListOf<LayoutListener>()
    val topInset
        get() = windowInsets?.systemWindowInsetTop ?: 0
    val bottomInset
        get() = windowInsets?.systemWindowInsetBottom ?: 0
    val contentTop
        get() = actionBarHeight + topInset
    /**
     * For example, 2000 - 24 top - 48 bottom = 1928.
     */
    val contentHeight
        get() = screenHeight - topInset - bottomInset
    val availableHeight
        get() = screenHeight - bottomInset
    private val heightBelowActionBar
        get() = contentHeight - actionBarHeight
    /**
     * Also the denominator of the saved top-padding fraction.
     */
    val maxFavoritesTopPadding
        get() = favoritesHeight.coerceIn(
            context.resources.getDimensionPixelSize(R.dimen.min_favorites_top_padding),
            context.resources.getDimensionPixelSize(R.dimen.max_favorites_top_padding)
        )

    /**
     * Lets clampFavoritesTopPadding clear whichever bottom inset reaches higher.
     */
    val maxBottomInset
        get() = max(bottomInset, gestureBottomInset)

    private val toolbarHeight
        get() = readActionBarHeight() + context.resources.getDimension(R.dimen.toolbar_spacing).toInt()
    /**
     * Gesture insets exist only from Android 10; earlier versions report 0.
     */
    val gestureBottomInset
        get() = if (SdkVersionFlags.isAtLeastAndroid10) {
            windowInsets?.systemGestureInsets?.bottom ?: 0
        } else {
            0
        }
    val gestureTopInset
        get() = if (SdkVersionFlags.isAtLeastAndroid10) {
            windowInsets?.systemGestureInsets?.top ?: 0
        } else {
            0
        }

    /**
     * Order matters: computeFavoritesHeight reads actionBarHeight, and the top padding reads
     * favoritesHeight and screenHeight.
     */
    fun onScreenSizeChanged(screenHeight: Int) {
        this.screenHeight = screenHeight
        actionBarHeight = readActionBarHeight()
        favoritesHeight = computeFavoritesHeight()
        bottomPadding = getIconPadding()
        // The fraction defaults to 1, so the first run uses the full maximum. With a maximum of
        // 300 and a saved 0.5, the result is 150 before clamping.
        favoritesTopPadding = clampFavoritesTopPadding((maxFavoritesTopPadding * preferences.getFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 1f)).roundToInt())
        // Iterate over a copy so listeners may unregister while being notified.
        listeners.toList().forEach { it.onLayoutChanged(this) }
    }

    /**
     * Returns true only when the stored insets were replaced. From Pie onward the whole insets
     * object is compared. Earlier versions compare only the top and bottom system-window insets,
     * so a change on another side is ignored.
     */
    fun applyWindowInsets(windowInsets: WindowInsets): Boolean {
        if (SdkVersionFlags.isAtLeastPie) {
            if (windowInsets == this.windowInsets) {
                return false
            }
        } else if (windowInsets.systemWindowInsetTop == this.windowInsets?.systemWindowInsetTop && windowInsets.systemWindowInsetBottom == this.windowInsets?.systemWindowInsetBottom) {
            return false
        }
        this.windowInsets = windowInsets
        return true
    }

    /**
     * Read without coerceRows, so a stored value outside 1..4 is kept until setClockRows.
     */
    private var clockRows = preferences.getInt("dralalio.launcher.key.CLOCK_ROWS", defaultClockRows())

    /** The height of the home page's glance row, in rows. */
    fun clockRows(): Int = clockRows

    fun defaultClockRows(): Int = 2

    fun coerceRows(rows: Int): Int = rows.coerceIn(1, 4)

    /**
     * Changes memory only; save() persists it.
     */
    fun setClockRows(rows: Int) {
        clockRows = coerceRows(rows)
    }

    fun save() {
        preferences.edit { putInt("dralalio.launcher.key.CLOCK_ROWS", clockRows) }
    }

    /**
     * Stores a fraction so the padding scales with other screens, e.g. 150 / 300 = 0.5.
     */
    fun saveFavoritesTopPadding() {
        val percentage = favoritesTopPadding.toFloat() / maxFavoritesTopPadding
        preferences.edit {
            putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", percentage)
        }
    }

    /**
     * No duplicate check: a listener added twice is notified twice.
     */
    fun addListener(listener: LayoutListener, callOnAdd: Boolean) {
        listeners.add(listener)
        if (callOnAdd) {
            listener.onLayoutChanged(this)
        }
    }

    fun removeListener(listener: LayoutListener) {
        listeners.remove(listener)
    }

    /**
     * Widths above tablet_max_screen_size become at least twice that size, and others at least
     * handset_min_screen_size. With a maximum of 600, a width of 700 becomes 1200.
     */
    fun clampGridSize(width: Int): Int {
        val maxWidth = context.resources.getDimensionPixelSize(R.dimen.tablet_max_screen_size)
        return width.let {
            if (it > maxWidth) {
                it.coerceAtLeast(maxWidth * 2)
            } else {
                it.coerceAtLeast(context.resources.getDimensionPixelSize(R.dimen.handset_min_screen_size))
            }
        }
    }

    /**
     * Multiplies each minimum by density and truncates, e.g. 40 × 2.75 = 110.
     */
    fun getScaledMinSize(appWidget: AppWidgetProviderInfo): Point =
        Point((appWidget.minWidth * density).toInt(), (density * appWidget.minHeight).toInt())

    /**
     * With the flag on, returns favoritesHeight + topInset. Otherwise it halves the enlarged
     * height plus the space left after bottomPadding and columnWidth, starts no lower than
     * leftInset, and moves back to rightInset - columnWidth on overrun. For example, (440 + 2000 -
     * 20 - 300) / 2 = 1060; with rightInset 1200, 1360 > 1200 gives 900.
     */
    fun computeColumnX(leftInset: Int, rightInset: Int, columnWidth: Int): Int {
        return when {
            FeatureFlags.favoritesLayout.isFullHeightEnabled() -> favoritesHeight + topInset
            else -> ((computeEnlargedCellHeight() + (screenHeight - bottomPadding - columnWidth)) / 2).coerceAtLeast(leftInset).let {
                if (it + columnWidth > rightInset) {
                    leftInset.coerceAtLeast(rightInset - columnWidth)
                } else {
                    it
                }
            }
        }
    }

    /**
     * Starts at center minus half the width. The lower bound is the larger of topInset +
     * favoritesHeight and contentTop. A start below that bound moves up to it, but no further than
     * center and no lower than contentTop. A start whose end passes availableHeight is pulled back
     * to availableHeight - width, again no lower than contentTop.
     */
    fun computeHorizontalPosition(center: Int, width: Int): Int {
        val minY = contentTop
        val maxY = availableHeight
        return (center - (width / 2f).toInt()).let { x ->
            (topInset + favoritesHeight).coerceAtLeast(minY).let {
                if (x < it) {
                    it.coerceAtMost(center).coerceAtLeast(minY)
                } else {
                    x
                }
            }
        }.let { x ->
            if (x + width > maxY) {
                (maxY - width).coerceAtLeast(minY)
            } else {
                x
            }
        }
    }

    // Height below the action bar, kept between 80dp and 500dp.
    /** The home page's top padding when none was chosen. */
    val defaultTopPadding get() = clampFavoritesTopPadding(maxFavoritesTopPadding)

    /** The widget's distance below the top padding. */
    val offset get() = computeDoubleGapHeight()

    /** A widget's least height on the home page: at least one cell. */
    fun computeFavoritesHeight(widgetMinHeight: Int) = clampSize(widgetMinHeight, cellSize)

    /** The top padding's handle moved to [position]. */
    fun onPositionChanged(position: Int) {
        // Stored without clamping or notifying listeners.
        favoritesTopPadding = position
    }

    /**
     * With density 2, the result stays between 160 and 1000 px.
     */
    fun computeClampedContentHeight(): Int {
        return heightBelowActionBar.coerceIn((80 * density).toInt(), (500 * density).toInt())
    }

    /**
     * Keeps the result between half and all of the space below the action bar. For example, 3
     * sections × 48 = 144 with 1800 of space gives 900.
     */
    fun computeScrollbarSectionOffset(sections: Int): Int {
        val availableSpace = (contentHeight - actionBarHeight).coerceAtLeast(0)
        val sectionOffset = sections * context.resources.getDimension(R.dimen.grid_size)
        return sectionOffset.toInt().coerceIn((availableSpace / 2f).toInt(), availableSpace)
    }

    fun computeDoubleGapHeight(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.double_grid_gap) * 2
    }

    fun computeToolbarHeight(): Int {
        return toolbarHeight
    }

    /**
     * 10% taller, truncated, e.g. 400 becomes 440.
     */
    fun computeEnlargedCellHeight(): Int {
        return (favoritesHeight * 1.1f).toInt()
    }

    /**
     * The upper bound is the max resource, capped at the height between the top inset and the
     * larger bottom inset. The min resource is capped at that upper bound, so the range is never
     * inverted.
     */
    fun clampFavoritesTopPadding(padding: Int): Int {
        val maxPadding = context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_max).coerceAtMost(screenHeight - maxBottomInset - topInset)
        return padding.coerceIn(context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_min).coerceAtMost(maxPadding), maxPadding)
    }

    /**
     * Computes (1.2 × contentHeight − 500dp) / 2, rounded, and at least actionBarHeight. With 1928
     * and density 2.75: (2313.6 − 1375) / 2 = 469.3, which rounds to 469.
     */
    private fun computeFavoritesHeight(): Int {
        val maxFavoritesCellHeight = (500 * density)
        return (contentHeight - maxFavoritesCellHeight + contentHeight * 0.2f).let {
            it / 2.0f
        }.let {
            it.roundToInt().coerceAtLeast(actionBarHeight)
        }
    }

    /**
     * Falls back to 0 if the theme lacks actionBarSize. Recycle only after the value is read.
     */
    private fun readActionBarHeight(): Int {
        val attributes = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        val height = attributes.getDimension(0, 0f).toInt()
        attributes.recycle()
        return height
    }

    private fun getIconPadding(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.icon_padding)
    }
}

/** [size] in pixels, at least [minimum]. */
fun clampSize(size: Int, minimum: Number): Int = maxOf(size, minimum.toInt())

/** [value] kept between [low] and [high]. */
fun clamp(value: Int, low: Int, high: Int): Int = value.coerceIn(low, high)

/** The layout whose offsets the purchase sheets follow. */
typealias OffsetController = FavoritesLayout
