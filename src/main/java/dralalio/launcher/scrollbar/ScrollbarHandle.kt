/*
 * A view that shows the section the fast scroller is over. An AlphabetSection is drawn as its
 * letter in labelPaint, and an IconItem as its drawable centered in a square of handleSize.
 * Setting currentSection controls visibility, starts a fade-in only when going from no section to
 * one, and asks for a redraw. setHandleColor tints the background and sets the color used both for
 * the letter and for choosing the icon drawable.
 */
package dralalio.launcher.scrollbar

import dralalio.launcher.shortcut.BaseModule
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ViewUtil
import androidx.core.view.ViewCompat

class ScrollbarHandle @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val bounds = Rect()

    private val basePaint: Paint = Paint().apply {
        isAntiAlias = true
        textSize = resources.getDimensionPixelSize(R.dimen.db_dialog_title_size).toFloat()
        textAlign = Paint.Align.LEFT
    }
    /**
     * Copies the base paint's antialiasing, text size and alignment, then swaps in the typeface.
     */
    private val labelPaint: Paint = Paint(basePaint).apply {
        typeface = LauncherApplication.getComponent(context).textEditor.fontSet.pickTypeface(false, true)
    }

    private val fadeAnimator = ValueAnimator.ofFloat(0f, 1f)

    private var handleLeft = 0f
    private var handleTop = 0f
    private var handleSize = 0f
    private var handleColor = 0

    /**
     * A null section hides the view, and going from null to a section shows it and replays the
     * fade. Changing from one section to another only swaps the value. A redraw is requested on
     * every assignment, even of the same section.
     */
    var currentSection: ListItem? = null
        set(value) {
            val oldSection = field
            if (oldSection !== value) {
                if (value == null) {
                    visibility = View.INVISIBLE
                } else if (oldSection == null) {
                    visibility = View.VISIBLE
                    fadeAnimator.start()
                }
                field = value
            }
            invalidate()
        }

    internal var scrollManager: ScrollbarPresenter? = null

    init {
        setBackgroundResource(R.drawable.fast_scroller_bg_mtrl_alpha)

        visibility = View.INVISIBLE
        val resources = context.resources

        val elevation = resources.getDimensionPixelSize(R.dimen.scroll_handle_elevation).toFloat()
        val fastScrollerMetrics = basePaint.fontMetrics
        // The handle is 80% of the text line height; for example, an ascent of -40 and a descent
        // of 10 give 0.8 × 50 = 40 px.
        handleSize = SCROLLER_CIRCLE_SCALE * (fastScrollerMetrics.descent - fastScrollerMetrics.ascent)

        fadeAnimator.duration = resources.getInteger(2131427349).toLong()
        // Alpha follows the animation fraction from 0 to 1, so each start fades the handle in.
        fadeAnimator.addUpdateListener { alpha = it.animatedFraction }

        ViewCompat.setElevation(this, elevation)
    }

    /**
     * Returning false lets alpha changes during the fade apply without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean = false

    fun setHandleColor(handleBgColor: Int, labelTextColor: Int) {
        // Kept for onDraw, where icon items pick their drawable by this color.
        handleColor = labelTextColor
        ViewUtil.applyBackgroundTint(handleBgColor, this)
        labelPaint.color = labelTextColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val section = currentSection ?: return
        when {
            section is AlphabetSection -> {
                val sectionName = section.label
                // The clip height and width are read here because the next step reuses bounds for
                // the text bounds.
                canvas.getClipBounds(bounds)
                val height = bounds.height()
                val width = bounds.width()

                labelPaint.getTextBounds(sectionName, 0, sectionName.length, bounds)
                val x = height / 2f - bounds.width() / 2f - bounds.left
                val y = width / 2f + bounds.height() / 2f - bounds.bottom

                canvas.drawText(sectionName, x, y, labelPaint)
            }
            section is IconItem -> {
                val d = section.getDrawableForColor(handleColor)
                // Centers a handleSize square in the view, shifted one pixel left; for example, a
                // width of 100 and a size of 40 give a left edge of 29.
                handleLeft = (width - handleSize) / 2f - 1
                handleTop = (height - handleSize) / 2f
                d.setBounds(handleLeft.toInt(), handleTop.toInt(), (handleLeft + handleSize).toInt(), (handleTop + handleSize).toInt())
                d.draw(canvas)
            }
        }
    }

    companion object {
        private const val SCROLLER_CIRCLE_SCALE = 0.80f
    }
}
