package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import app.launcher.awaitLayout
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.ui.BaseActivity

abstract class PurchaseBackground(
    private val billingSession: BillingSession,
    layoutResId: Int
) {
    protected val activity: BaseActivity = billingSession.uiConnection
    protected val owner: PurchaseStateStore = billingSession.resultChannel.currentPromo

    protected val container: ViewGroup = billingSession.uiConnection.container

    protected val contentView: ViewGroup =
        activity.layoutInflater.inflate(layoutResId, container, false) as ViewGroup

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

    suspend fun onCreateSuspend() {
        val root = contentView
        awaitLayout(root)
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
