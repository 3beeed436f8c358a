/*
 * Shared interpolators, view fades and scale moves built on ViewPropertyAnimator, and
 * ActivityOptions bundles for the launcher's activity starts; the fade helpers use the
 * fast-out-slow-in curve.
 */
package dralalio.launcher.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator
import androidx.dynamicanimation.animation.FloatPropertyCompat
import dralalio.launcher.R

/** The launcher's shared view fades and the activity options that its launches open with. */
object ViewAnimations {
    /**
     * Cubic Bezier easings: this one speeds up then slows; the next starts at full speed and only
     * slows.
     */
    val fastOutSlowInInterpolator: Interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
    val linearOutSlowInInterpolator: Interpolator = PathInterpolator(0f, 0f, 0.2f, 1f)

    /**
     * Lets a SpringAnimation drive a view's elevation.
     */
    val elevationProperty = object : FloatPropertyCompat<View>("elevation") {
        override fun getValue(view: View) = view.elevation
        override fun setValue(view: View, value: Float) { view.elevation = value }
    }

    /** Letters appear one step at a time, as if typed. */
    fun getTypewriterInterpolator() = Interpolator { input -> Math.floor(input * 20.0).toFloat() / 20f }

    /**
     * Makes the view visible first so the fade can be seen, and animates from whatever alpha it
     * has now; at alpha 1 nothing changes.
     */
    fun fadeIn(view: View, duration: Long = 200): ViewPropertyAnimator {
        view.visibility = View.VISIBLE
        return view.animate().alpha(1f).setDuration(duration).setInterpolator(fastOutSlowInInterpolator)
    }

    fun fadeInLong(view: View) = fadeIn(view, 500)

    /**
     * Alpha 0 now; the fade is posted to run on a later turn of the main thread.
     */
    fun fadeInOnLayout(view: View) {
        view.alpha = 0f
        view.post { fadeIn(view) }
    }

    /**
     * Visibility stays as is; a caller that needs the view gone sets it at the end.
     */
    fun fadeOut(view: View, duration: Long = 200): ViewPropertyAnimator =
        view.animate().alpha(0f).setDuration(duration).setInterpolator(fastOutSlowInInterpolator)

    fun reveal(view: View): ViewPropertyAnimator {
        view.scaleX = 0.8f
        view.scaleY = 0.8f
        return fadeIn(view).scaleX(1f).scaleY(1f)
    }

    fun zoomOut(view: View): ViewPropertyAnimator = fadeOut(view).scaleX(0.8f).scaleY(0.8f)

    /** Fades [view] in while it slides up from the point ([x], [y]) in its own coordinates. */
    fun fadeInSlideUp(view: View, x: Int, y: Int): Animator {
        view.pivotX = x.toFloat()
        view.pivotY = y.toFloat()
        // Not started here; it slides up from an eighth of the height, e.g. 50 px for a 400 px
        // view, to 0.
        return ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, view.height / 8f, 0f)
        ).apply { interpolator = linearOutSlowInInterpolator }
    }

    /**
     * A null view gives null options; the clip grows from the view's full bounds.
     */
    fun makeClipRevealOptions(view: View?): Bundle? = view?.let {
        ActivityOptions.makeClipRevealAnimation(it, 0, 0, it.width, it.height).toBundle()
    }

    fun scaleUpOptions(view: View?): Bundle? = view?.let {
        ActivityOptions.makeScaleUpAnimation(it, 0, 0, it.width, it.height).toBundle()
    }

    fun makeSlideInBottomOptions(context: Context): Bundle =
        ActivityOptions.makeCustomAnimation(context, R.anim.activity_slide_in_bottom, R.anim.noop).toBundle()

    fun makeDefaultOptions(context: Context): Bundle =
        ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
}
