package app.launcher

import android.animation.Animator
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.EditText
import dralalio.launcher.util.AnimatorEndListener
import dralalio.launcher.util.ViewAnimations
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}

internal fun ViewGroup.setChildCount(count: Int, creator: () -> View) {
    val toAdd = count - childCount
    if (toAdd != 0) {
        if (toAdd > 0) {
            repeat(toAdd) { addView(creator()) }
        } else {
            removeViews(count, -toAdd)
        }
    }
}

internal val View.screenBounds: Rect
    get() {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        return Rect(loc[0], loc[1], loc[0] + width, loc[1] + height)
    }

internal fun ViewGroup.inflateView(layoutId: Int, attach: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutId, this, attach)
}

private val View.paddingRect: Rect
    get() = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)

// Reuses the spring animator cached in the view's tag for this property, creating it on first use.
internal fun getOrCreateSpring(
    view: View,
    property: AnimationBase.ViewProperty,
    stiffness: Float = 200f,
    dampingRatio: Float = 0.75f,
    startVelocity: Float? = null
): SpringAnimator {
    val id = getPropertyResId(property)
    return (view.getTag(id) as? SpringAnimator) ?: SpringAnimator(view, property).also { spring ->
        spring.spring = SpringConfig().apply {
            this.dampingRatio = dampingRatio
            this.stiffness = stiffness
            if (startVelocity != null) {
                spring.setStartVelocity(startVelocity)
            }
        }
        view.setTag(id, spring)
    }
}

internal inline fun BottomSheetBehavior<*>.runOnBottomSheetHidden(
    crossinline block: () -> Unit
) {
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
        block()
    } else {
        addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    block()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }).also { state = BottomSheetBehavior.STATE_HIDDEN }
    }
}

private fun getPropertyResId(property: AnimationBase.ViewProperty): Int {
    return when (property) {
        AnimationBase.TRANSLATION_X -> R.id.translationXAnimation
        AnimationBase.TRANSLATION_Y -> R.id.translationYAnimation
        AnimationBase.TRANSLATION_Z -> R.id.translationZAnimation
        AnimationBase.SCALE_X -> R.id.scaleXAnimation
        AnimationBase.SCALE_Y -> R.id.scaleYAnimation
        AnimationBase.ROTATION -> R.id.rotationAnimation
        AnimationBase.ROTATION_X -> R.id.rotationXAnimation
        AnimationBase.ROTATION_Y -> R.id.rotationYAnimation
        AnimationBase.X -> R.id.xAnimation
        AnimationBase.Y -> R.id.yAnimation
        AnimationBase.Z -> R.id.zAnimation
        AnimationBase.ALPHA -> R.id.alphaAnimation
        AnimationBase.SCROLL_X -> R.id.scrollXAnimation
        AnimationBase.SCROLL_Y -> R.id.scrollYAnimation
        else -> throw IllegalAccessException("Unknown ViewProperty: $property")
    }
}

internal suspend inline fun View.awaitLaidOut() {
    if (!isLaidOut) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    continuation.resume(Unit)
                }
            }
            continuation.invokeOnCancellation { viewTreeObserver.removeOnGlobalLayoutListener(listener) }
            viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }
}

internal fun View.setInsetsListener(
    listener: (view: View, insets: WindowInsets, initialPadding: Rect, initialMargin: Rect) -> Unit
) {
    val padding = paddingRect
    val margin = marginRect
    setOnApplyWindowInsetsListener { v, insets ->
        listener(v, insets, padding, margin)
        insets
    }
    requestApplyInsetsWhenAttached()
}

internal fun createFadeInAnimator(view: View): ViewPropertyAnimator {
    return view.animate().alpha(1f).setDuration(300L)
        .setInterpolator(ViewAnimations.getFastOutSlowInInterpolator())
}

private val View.marginRect: Rect
    get() = (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
    } ?: Rect()

internal inline fun EditText.setEditorActionListener(
    actionId: Int,
    crossinline action: () -> Unit
) {
    setOnEditorActionListener { _, id, _ ->
        if (id == actionId) {
            action()
            true
        } else false
    }
}

internal fun LottieAnimationView.animatorEndListener(action: (Animator.AnimatorListener) -> Unit): Animator.AnimatorListener {
    val listener = object : AnimatorEndListener() {
        override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
            action(this)
        }

        override fun onAnimationEnd(animation: Animator) {
            action(this)
        }
    }
    addAnimatorListener(listener)
    return listener
}

internal suspend inline fun LottieAnimationView.awaitLottieAnimationEnd() {
    if (isAnimating) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val listener = animatorEndListener { removeAnimatorListener(it); continuation.resume(Unit) }
            addAnimatorListener(listener)
            continuation.invokeOnCancellation { removeAnimatorListener(listener) }
        }
    }
}

internal inline fun SpringAnimator.applySpringConfig(
    stiffness: Float = 200f,
    dampingRatio: Float = 1f,
    finalPosition: Float? = null
): SpringAnimator {
    spring = SpringConfig().apply {
        this.stiffness = stiffness
        this.dampingRatio = dampingRatio
        if (finalPosition != null) this.finalPosition = finalPosition
    }
    return this
}

internal suspend inline fun SpringAnimator.awaitAnimatorEnd() {
    if (isRunning) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val listener = object : AnimationBase.AnimationEndListener {
                override fun onAnimationEnd(
                    animation: AnimationBase<*>,
                    canceled: Boolean,
                    value: Float,
                    velocity: Float
                ) {
                    removeEndListener(this)
                    continuation.resume(Unit)
                }
            }
            addEndListener(listener)
            continuation.invokeOnCancellation { removeEndListener(listener) }
        }
    }
}

internal suspend inline fun ViewPropertyAnimator.awaitAnimatorEnd() {
    suspendCancellableCoroutine<Unit> { continuation ->
        withEndAction { continuation.resume(Unit) }
    }
}

internal suspend inline fun SpringAnimator.awaitSpringAnimatorEnd() {
    if (isRunning) {
        suspendCoroutine<Unit> { continuation ->
            addEndListener(object : AnimationBase.AnimationEndListener {
                override fun onAnimationEnd(
                    animation: AnimationBase<*>,
                    canceled: Boolean,
                    value: Float,
                    velocity: Float
                ) {
                    removeEndListener(this)
                    continuation.resume(Unit)
                }
            })
        }
    }
}
