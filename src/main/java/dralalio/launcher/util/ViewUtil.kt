package dralalio.launcher.util

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import androidx.core.view.ViewCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Contains a few methods for applying UI elements.
 */
object ViewUtil {

    /** The notification's small icon tinted with its text colour. */
    fun pickSmallIcon(icon: Drawable?, tint: ColorStateList?): Drawable? = icon?.mutate()?.also { it.setTintList(tint) }

    /**
     * Stays false until updateLayoutDirection is called. It does not follow configuration changes
     * on its own.
     */
    var isRtl = false
        private set

    /**
     * Applies the background tint to a given view no matter what SDK version the device is on.
     */
    fun applyBackgroundTint(color: Int, view: View) = if (SdkVersionFlags.isAtLeastLollipopMr1) {
        view.backgroundTintList = ColorStateList.valueOf(color)
    } else {
        // Requires a non-null background. The colour is multiplied into the existing background
        // instead of set as a tint list.
        view.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    fun wrapDrawable(drawable: Drawable): Drawable {
        return DrawableCompat.wrap(drawable)
    }

    /**
     * Tints a given drawable.
     */
    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        val newDrawable = wrapDrawable(drawable)

        newDrawable.setTintList(null)

        newDrawable.setTint(color)
        return newDrawable
    }

    fun tintDrawableIfPresent(drawable: Drawable?, color: Int): Drawable? = drawable?.let {
        tintDrawable(it, color)
    }

    /**
     * Updates if the device is currently in RTL-layout and saves it locally
     */
    fun updateLayoutDirection(resources: Resources) {
        isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Sets an image tint no matter what SDK the device is running on.
     */
    fun setImageTint(imageView: ImageView, color: Int) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color))
    }

    /**
     * Sets the top status bar to bright or dark.
     */
    fun setLightStatusBar(light: Boolean, activity: Activity) {
        // The light status bar flag only exists from API 23, so older devices are left unchanged.
        if (!SdkVersionFlags.isAtLeastMarshmallow) {
            return
        }

        val decorView = activity.window.decorView

        // Starts from the current flags so that only the light bits are toggled and other system
        // UI settings are kept.
        var systemUiFlag = decorView.systemUiVisibility
        systemUiFlag = if (light) {
            systemUiFlag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            systemUiFlag and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        // The light navigation bar flag only exists from API 26.
        if (SdkVersionFlags.isAtLeastOreo) {
            systemUiFlag = if (light) {
                systemUiFlag or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                systemUiFlag and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }

        decorView.systemUiVisibility = systemUiFlag
    }

    /**
     * Offsets the points in the array by a given dx, dy vector.
     */
    private fun offsetPoints(points: FloatArray, dx: Float, dy: Float) {
        // Array contains [x0, y0, x1, y1, ...].
        var i = 0
        // The array length must be even, or points[i + 1] goes out of bounds.
        while (i < points.size) {
            points[i] += dx
            points[i + 1] += dy
            i += 2
        }
    }

    /**
     * Maps the points from the child's coordinates into the ancestor's and returns the accumulated horizontal scale.
     */
    fun getAccumulatedScale(
        childView: View,
        ancestorView: View,
        points: FloatArray,
        ignoreScroll: Boolean,
        ignoreRotation: Boolean
    ): Float {
        var view = childView
        var scale = 1f
        while (view != ancestorView) {
            // Ancestors always have their scroll undone. The child's own scroll is undone only
            // when ignoreScroll is true.
            if (view !== childView || ignoreScroll) {
                // Undo the scroll translation applied from its parent to its children.
                offsetPoints(points, -view.scrollX.toFloat(), -view.scrollY.toFloat())
            }
            if (!ignoreRotation) {
                view.matrix.mapPoints(points)
            }
            // left and top are relative to the parent, so this moves the points into the parent's
            // coordinates.
            offsetPoints(points, view.left.toFloat(), view.top.toFloat())
            // Only scaleX is accumulated. Vertical scale is not tracked.
            scale *= view.scaleX
            // ancestorView must be on the parent chain, or the cast fails once the chain leaves
            // the view tree.
            val parent = view.parent as View
            view = parent
        }
        return scale
    }

    /**
     * Returns true if system animations are enabled.
     */
    fun areAnimationsEnabled(context: Context) =
        if (SdkVersionFlags.isAtLeastOreo) ValueAnimator.areAnimatorsEnabled() else !LauncherShortcuts.isPowerSaveMode(context)

    fun setBackgroundTint(v: View, tint: Int) = setBackgroundTint(tint, v)

    fun setBackgroundTint(tint: Int, v: View) {
        ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(tint))
    }

    fun setViewHeight(v: View, height: Int) {
        val layoutParams = v.layoutParams
        // Assigning the params back makes the view request a new layout. Changing the height field
        // alone would not.
        layoutParams.height = height
        v.layoutParams = layoutParams
    }

    fun setStroke2(view: View, size: Int, color: Int) {
        // The background must be a GradientDrawable, or the cast throws.
        val drawable = view.background as GradientDrawable
        drawable.setStroke(size, color)
    }
}
