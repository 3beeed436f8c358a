/*
 * Extension helpers for views, springs, bottom sheets and Lottie animations, mostly turning
 * callbacks into suspending waits. Each await helper registers a one-shot listener that removes
 * itself and resumes the coroutine, and most also unregister when the coroutine is cancelled.
 * Spring animators are cached per view in tags, keyed by an id resource chosen from the animated
 * property, so repeated calls reuse one animator per property. Inset listeners capture the view's
 * padding and margins once, when installed, and request insets as soon as the view is attached.
 */
package app.launcher

import android.content.Context

import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringForce
import android.animation.Animator
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.EditText
import android.animation.AnimatorListenerAdapter
import dralalio.launcher.util.ViewAnimations
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Insets requested before attachment are not delivered, so a detached view defers the request to
 * its first attach; the listener removes itself so later re-attachments do not request again.
 */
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

/**
 * Grows or shrinks the child list to exactly count: with 3 children and count 5, creator runs
 * twice; with count 1, the children at indices 1 and 2 are removed.
 */
internal fun ViewGroup.setChildCount(count: Int, creator: () -> View) {
    val toAdd = count - childCount
    if (toAdd != 0) {
        if (toAdd > 0) {
            repeat(toAdd) { addView(creator()) }
        } else {
            // -toAdd is the surplus, removed from the end starting at index count.
            removeViews(count, -toAdd)
        }
    }
}

/**
 * Screen-space rectangle from the view's on-screen top-left corner plus its current size; at (10,
 * 40) and sized 100x50 it is Rect(10, 40, 110, 90).
 */
internal val View.screenBounds: Rect
    get() {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        return Rect(loc[0], loc[1], loc[0] + width, loc[1] + height)
    }

/**
 * The group is passed as parent so the layout root's params are resolved against it; the view is
 * added to it only when attach is true.
 */
internal fun ViewGroup.inflateView(layoutId: Int, attach: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutId, this, attach)
}

/**
 * Packs the four paddings into a Rect used as a value holder: right and bottom hold padding
 * widths, not coordinates.
 */
private val View.paddingRect: Rect
    get() = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)

// Reuses the spring animator cached in the view's tag for this property, creating it on first use.
internal fun View.getOrCreateSpring(
    property: DynamicAnimation.ViewProperty,
    stiffness: Float = 200f,
    dampingRatio: Float = 0.75f,
    startVelocity: Float? = null
): SpringAnimation {
    val id = getPropertyResId(property)
    // A cached spring keeps the stiffness, damping and velocity it was created with; the arguments
    // of later calls are not applied to it.
    return (getTag(id) as? SpringAnimation) ?: SpringAnimation(this, property).also { spring ->
        spring.spring = SpringForce().apply {
            this.dampingRatio = dampingRatio
            this.stiffness = stiffness
            // The start velocity is set on the animation itself, not on the force, and only when a
            // value is given.
            if (startVelocity != null) {
                spring.setStartVelocity(startVelocity)
            }
        }
        // Stored under the property's id, so each property of a view has its own spring.
        setTag(id, spring)
    }
}

/**
 * Runs block once the sheet is hidden: at once if it already is, otherwise after hiding it.
 */
internal inline fun BottomSheetBehavior<*>.runOnBottomSheetHidden(
    crossinline block: () -> Unit
) {
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
        block()
    } else {
        // The callback is registered before state is set to hidden so the transition is observed;
        // it removes itself when block runs, so block runs once.
        addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    removeBottomSheetCallback(this)
                    block()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }).also { state = BottomSheetBehavior.STATE_HIDDEN }
    }
}

/**
 * Maps each supported property to the id resource its spring is cached under; any other property
 * throws.
 */
private fun getPropertyResId(property: DynamicAnimation.ViewProperty): Int {
    return when (property) {
        DynamicAnimation.TRANSLATION_X -> R.id.translationXAnimation
        DynamicAnimation.TRANSLATION_Y -> R.id.translationYAnimation
        DynamicAnimation.TRANSLATION_Z -> R.id.translationZAnimation
        DynamicAnimation.SCALE_X -> R.id.scaleXAnimation
        DynamicAnimation.SCALE_Y -> R.id.scaleYAnimation
        DynamicAnimation.ROTATION -> R.id.rotationAnimation
        DynamicAnimation.ROTATION_X -> R.id.rotationXAnimation
        DynamicAnimation.ROTATION_Y -> R.id.rotationYAnimation
        DynamicAnimation.X -> R.id.xAnimation
        DynamicAnimation.Y -> R.id.yAnimation
        DynamicAnimation.Z -> R.id.zAnimation
        DynamicAnimation.ALPHA -> R.id.alphaAnimation
        DynamicAnimation.SCROLL_X -> R.id.scrollXAnimation
        DynamicAnimation.SCROLL_Y -> R.id.scrollYAnimation
        else -> throw IllegalAccessException("Unknown ViewProperty: $property")
    }
}

/**
 * Suspends until the next global layout pass if the view has not been laid out yet; returns
 * immediately otherwise.
 */
internal suspend inline fun View.awaitLaidOut() {
    if (!isLaidOut) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    continuation.resume(Unit)
                }
            }
            // Cancelling the waiting coroutine unregisters the listener, so it does not stay on
            // the tree observer.
            continuation.invokeOnCancellation { viewTreeObserver.removeOnGlobalLayoutListener(listener) }
            viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }
}

/**
 * The padding and margin snapshot taken at install time is passed on every dispatch, so the
 * listener can add insets to the original values without them piling up over repeated dispatches.
 */
internal fun View.setInsetsListener(
    listener: (view: View, insets: WindowInsets, initialPadding: Rect, initialMargin: Rect) -> Unit
) {
    val padding = paddingRect
    val margin = marginRect
    setOnApplyWindowInsetsListener { v, insets ->
        listener(v, insets, padding, margin)
        // The insets are returned unchanged, so the listener does not consume them for children.
        insets
    }
    requestApplyInsetsWhenAttached()
}

/**
 * Fades the view to full opacity over 300 ms with the fast-out-slow-in curve; the animator is
 * returned so callers can chain more settings or await it.
 */
internal fun createFadeInAnimator(view: View): ViewPropertyAnimator {
    return view.animate().alpha(1f).setDuration(300L)
        .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)
}

/**
 * Margins as a Rect in the same left, top, right, bottom layout as paddingRect; views without
 * margin params give an empty Rect.
 */
private val View.marginRect: Rect
    get() = (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
    } ?: Rect()

internal inline fun EditText.setEditorActionListener(
    actionId: Int,
    crossinline action: () -> Unit
) {
    // Returning true marks the action handled; other action ids return false so default handling
    // goes on.
    setOnEditorActionListener { _, id, _ ->
        if (id == actionId) {
            action()
            true
        } else false
    }
}

/**
 * Builds a listener that passes itself to action on either end overload, so the caller can remove
 * it, and registers it before returning it.
 */
internal fun LottieAnimationView.animatorEndListener(action: (Animator.AnimatorListener) -> Unit): Animator.AnimatorListener {
    val listener = object : AnimatorListenerAdapter() {
        // Both overloads are overridden because which one the animator calls depends on the
        // platform version.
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

/**
 * Suspends until the running Lottie animation ends; returns at once if it is not animating.
 */
internal suspend inline fun LottieAnimationView.awaitLottieAnimationEnd() {
    if (isAnimating) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val listener = animatorEndListener { removeAnimatorListener(it); continuation.resume(Unit) }
            addAnimatorListener(listener)
            // On cancellation the listener is removed so it cannot resume a cancelled
            // continuation.
            continuation.invokeOnCancellation { removeAnimatorListener(listener) }
        }
    }
}

/**
 * Replaces the force with a new one; finalPosition keeps the force's default unless given, and the
 * same animation is returned for chaining.
 */
internal inline fun SpringAnimation.applySpringConfig(
    stiffness: Float = 200f,
    dampingRatio: Float = 1f,
    finalPosition: Float? = null
): SpringAnimation {
    spring = SpringForce().apply {
        this.stiffness = stiffness
        this.dampingRatio = dampingRatio
        if (finalPosition != null) this.finalPosition = finalPosition
    }
    return this
}

/** The spring's target; setting it springs the view there. */
internal var SpringAnimation.endValue: Float
    get() = spring?.finalPosition ?: 0f
    set(value) = animateToFinalPosition(value)

/**
 * Swaps the whole force object, so its stiffness, damping and final position take effect together.
 */
internal fun SpringAnimation.setConfig(force: SpringForce) {
    spring = force
}

/**
 * Starts the spring and suspends until it ends; it runs toward the final position already set on
 * its force.
 */
internal suspend fun SpringAnimation.animateToSuspend() {
    start()
    awaitAnimatorEnd()
}

/**
 * Pixels per density-independent pixel; at density 2.0, 10dp is 20px.
 */
internal val Context.density get() = resources.displayMetrics.density

/**
 * Returns immediately when the spring is not running; otherwise waits for its end, whether
 * finished or cancelled, since the canceled flag is not checked.
 */
internal suspend inline fun SpringAnimation.awaitAnimatorEnd() {
    if (isRunning) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val listener = object : DynamicAnimation.OnAnimationEndListener {
                override fun onAnimationEnd(
                    animation: DynamicAnimation<*>,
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

/**
 * Resumes on a normal end through the end action, or on cancel through the listener.
 */
internal suspend inline fun ViewPropertyAnimator.awaitAnimatorEnd() {
    suspendCancellableCoroutine<Unit> { continuation ->
        withEndAction { continuation.resume(Unit) }
        // a cancelled animation skips its end action: the listener resumes then
        setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) = continuation.resume(Unit)
            // Clearing the listener on end detaches it from the view's shared animator, so later
            // animations on the same view do not call it.
            override fun onAnimationEnd(animation: Animator) { setListener(null) }
        })
    }
}

/**
 * Waits for the spring's end like awaitAnimatorEnd, but through a non-cancellable suspension, so
 * the end listener stays registered if the coroutine is cancelled.
 */
internal suspend inline fun SpringAnimation.awaitSpringAnimatorEnd() {
    if (isRunning) {
        suspendCoroutine<Unit> { continuation ->
            addEndListener(object : DynamicAnimation.OnAnimationEndListener {
                override fun onAnimationEnd(
                    animation: DynamicAnimation<*>,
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

/** The changelog animations' names for Lottie's own: play, a layer path, a value callback and its frame. */
internal fun LottieAnimationView.cRFLM95MdcZavqW() = playAnimation()
typealias KeyPath = com.airbnb.lottie.model.KeyPath
typealias ColorFilterProvider<T> = com.airbnb.lottie.value.SimpleLottieValueCallback<T>
typealias ValueHolder<T> = com.airbnb.lottie.value.LottieFrameInfo<T>

/** ConstraintLayout's MotionLayout, the nested-scrolling parent that MotionLayoutRubberBandChild extends. */
typealias NestedMotionLayout = androidx.constraintlayout.motion.widget.MotionLayout

/** Returns once [view] has been laid out, in the form that PurchaseBackground calls it. */
suspend fun awaitLayout(view: View) = view.awaitLaidOut()

/** The listener form that gets the view and its system-bar insets. */
internal fun View.setInsetsListener(listener: (view: View, insets: androidx.core.graphics.Insets) -> Unit) =
    setInsetsListener { v, insets, _, _ ->
        listener(v, androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(insets)
            .getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()))
    }

/** [View.setInsetsListener] in the form that takes the view first and a listener object. */
@JvmName("setViewInsetsListener")
internal fun setInsetsListener(view: View, listener: kotlin.jvm.functions.Function4<View, WindowInsets, Rect, Rect, Unit>) =
    view.setInsetsListener { v, insets, padding, margin -> listener.invoke(v, insets, padding, margin) }

/** The pro pages' spring waits: until the spring reaches its target, and until it rests there. */
internal suspend fun awaitSpringEnd(spring: SpringAnimation) = spring.awaitAnimatorEnd()

/**
 * Same wait as awaitSpringEnd: both resume on the spring's end callback.
 */
internal suspend fun awaitSpringSettled(spring: SpringAnimation) = spring.awaitAnimatorEnd()

/** The properties that the old locked page's springs move: the views' alpha and the screenshot's rise. */
object Springs {
    val defaultSpring: DynamicAnimation.ViewProperty = DynamicAnimation.ALPHA
    val articleSpring: DynamicAnimation.ViewProperty = DynamicAnimation.TRANSLATION_Y
}

/** Drags on the pro card are read in density-independent pixels. */
object TouchUtils {
    /**
     * A raw pixel distance divided by this value gives dp: a 60px drag at density 3 is 20dp.
     */
    fun getTouchSensitivity(context: Context): Float = context.density
}
