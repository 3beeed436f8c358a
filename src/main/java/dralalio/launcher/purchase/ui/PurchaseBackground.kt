package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import androidx.dynamicanimation.animation.SpringAnimation
import app.launcher.awaitLayout
import app.launcher.endValue
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeController

/**
 * Base of the purchase pages. Construction inflates the layout and adds it to the activity's
 * container; onCreateSuspend runs awaitLayout on it before onAttachSuspend.
 */
abstract class PurchaseBackground(
    private val billingSession: BillingSession,
    layoutResId: Int
) {
    protected val activity: BaseActivity = billingSession.uiConnection
    protected val owner: PurchaseStateStore = billingSession.resultChannel.currentPromo

    /** The store whose running offer the locked page counts down. */
    protected val ownerContext get() = owner

    protected val container: ViewGroup = billingSession.uiConnection.container

    /**
     * Inflated against container so it gets that parent's layout params, but not attached here;
     * init adds it.
     */
    protected val contentView: ViewGroup =
        activity.layoutInflater.inflate(layoutResId, container, false) as ViewGroup

    /**
     * The view joins the container during the base constructor, before any subclass property
     * initializer or init block runs.
     */
    init {
        container.addView(contentView)
    }

    protected open suspend fun onEnterSuspend() {
    }

    open suspend fun onAttachSuspend() {
        onEnterSuspend()
    }

    open fun onResize(dx: Int) {
    }

    /** The page's entrance, once it is laid out: the pages animate their views in. */
    open suspend fun startAnimation() {
    }

    /** The page's exit: the pages animate their views out before it leaves the container. */
    open suspend fun destroyAndWaitForAnimation() {
        // With the default onRemoveSuspend, the view has already left the container when onDestroy
        // runs.
        onRemoveSuspend()
        onDestroy()
    }

    open fun onPause() {
    }

    suspend fun onCreateSuspend() {
        val root = contentView
        awaitLayout(root)
        // The default onAttachSuspend only calls onEnterSuspend, so pages can override either
        // hook.
        onAttachSuspend()
    }

    open suspend fun onRemoveSuspend() {
        container.removeView(contentView)
    }

    open fun onDestroy() {
    }

    open fun onDetach() {
    }
}

/** The component of the pro screen's activity, as the pages name it. */
internal val BaseActivity.component get() = appComponent

/** The home state that a subscription period change waits on ([PurchaseStateStore.tryChangeSubscriptionPeriod]). */
internal val BaseActivity.subscriptionSku get() = HomeController(this, appComponent)

/** The pages' names for a spring's target ([endValue]) and stiffness. */
internal fun SpringAnimation.setTarget(value: Float) {
    endValue = value
}

internal fun SpringAnimation.animateTo(value: Float) = setTarget(value)

internal fun SpringAnimation.setStiffness(stiffness: Float) {
    spring.stiffness = stiffness
}
