/*
 * Builds the pro screen in code: a headline, one button for each offered product and a restore
 * button in a vertical list. PurchaseUiHelper drives it through showState, which swaps the
 * background page (locked or unlocked) and the bottom sheet. It also calls onStateChanged, which
 * pads the list by the sheet's height; the sheet's buttons call back into the helper. The helper
 * is created last and released on destroy, and page and sheet changes run as coroutines launched
 * from the activity.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.whenResumed
import app.launcher.DualActionPanel
import app.launcher.PurchaseBanner
import app.launcher.PurchaseErrorItem
import app.launcher.PurchaseErrorPanel
import app.launcher.PurchaseLabelRow
import app.launcher.PurchaseSheet
import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseReceiver
import dralalio.launcher.purchase.PurchaseUiHelper
import dralalio.launcher.purchase.PurchaseUiHelper.PurchaseUiState
import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The pro screen: the plans to buy and restoring earlier purchases, with the purchase sheet of the
 * state that [PurchaseUiHelper] computes at the bottom.
 */
class PurchaseProActivity : BaseActivity(), BillingSession, PurchaseUiHelper.PurchaseUiView {
    override lateinit var container: ViewGroup
    override val sheetTab: SheetTab get() = SheetTab.PRO
    private lateinit var content: LinearLayout
    private lateinit var helper: PurchaseUiHelper
    override val resultChannel: PurchaseReceiver get() = helper
    /**
     * The last state shown; showState ignores repeats of it.
     */
    private var shownState: PurchaseUiState? = null
    private var sheet: PurchaseSheet? = null
    private var page: PurchaseBackground? = null
    /**
     * The running page swap; it is cancelled when another swap begins.
     */
    private var pageJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already finishing nothing is built, so the lateinit fields stay
        // unset; onDestroy checks helper for that case.
        if (isFinishing) return
        val store = appComponent.purchaseManager
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The offer's own message, else its text resource, else the fallback title when there is
        // no offer or it has neither.
        content.addView(TextView(this).apply { text = store.getCurrentOffer()?.getHeadline() ?: getText(R.string.promotion_fallback_title) })
        val skus = store.currentPromo?.skus ?: store.getDefaultSkus()
        // Missing products are dropped; the buttons keep the monthly, yearly, lifetime order and
        // are labelled with the sku string.
        listOfNotNull(skus.getMonthly(), skus.getYearly(), skus.getLifetime()).forEach { sku ->
            content.addView(Button(this).apply {
                text = sku
                setOnClickListener { helper.openPurchaseDialog(sku) }
            })
        }
        content.addView(Button(this).apply {
            setText(R.string.hsi_purchase_history)
            setOnClickListener { store.restorePurchasesAndShowUserResult() }
        })
        container = FrameLayout(this).apply { addView(content) }
        setContentView(container)
        // Created after the views exist, since this activity serves as its view.
        helper = PurchaseUiHelper(appComponent, this, this)
        helper.attach()
    }

    override fun onPause() {
        super.onPause()
        page?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when onCreate returned early.
        if (::helper.isInitialized) helper.release()
    }

    override suspend fun awaitReady() {
        // Suspends until the lifecycle is at least RESUMED, and returns at once if it already is.
        lifecycle.whenResumed { }
    }

    /** Replaces the sheet when the state changes. */
    override fun showState(state: PurchaseUiState) {
        // Equal states do nothing, so the same sheet is not rebuilt.
        if (state == shownState) return
        shownState = state
        showPage(state == PurchaseUiState.SHOW_PRO_UNLOCKED)
        // The old sheet is dismissed in its own coroutine, so the new sheet is bound without
        // waiting for that.
        sheet?.let { old -> launch { old.dismissSuspend() } }
        // Both loading states share the banner and the three plan views share the dual panel; any
        // other state, such as SHOW_PRO_UNLOCKED, leaves no sheet.
        sheet = when (state) {
            PurchaseUiState.BILLING_CLIENT_NOT_READY, PurchaseUiState.WAITING_FOR_CONNECTION -> PurchaseBanner(this)
            PurchaseUiState.VERIFICATION_FAILED -> PurchaseErrorItem(this)
            PurchaseUiState.SHOW_RESUBSCRIBE -> PurchaseErrorPanel(this)
            PurchaseUiState.VIEW_SUB_ONLY_YEARLY -> PurchaseLabelRow(this)
            PurchaseUiState.VIEW_SUB_MONTHLY_OR_YEARLY, PurchaseUiState.VIEW_BUY_SUB_AND_IAP,
            PurchaseUiState.VIEW_ALL_PLANS -> DualActionPanel(this)
            else -> null
        }?.also { it.bindContent() }
    }

    /**
     * The page behind the plans: what pro brings while it is locked (the list, or the old page where the
     * remote config turns the list off), the pro card once pro is owned.
     */
    private fun showPage(unlocked: Boolean) {
        // Only a change between locked and unlocked replaces the page; moving between locked
        // states keeps the current one.
        if (page != null && (page is ProUnlockedBackground) == unlocked) return
        val old = page
        val new = when {
            unlocked -> ProUnlockedBackground(this, helper)
            helper.showNewProLockedBackground() -> ProLockedBackground(this)
            else -> ProLockedBackgroundOld(this)
        }
        page = new
        // Moves the list to the top of its parent's children so it draws above the page.
        content.bringToFront()
        // The page before leaves once its entrance stops: its fade-in would cancel the fade-out it waits on
        pageJob?.cancel()
        pageJob = launch {
            // The old page leaves first, then the new one is created and animates in, in sequence
            // within this job.
            old?.destroyAndWaitForAnimation()
            new.onCreateSuspend()
            new.startAnimation()
        }
    }

    /** The sheet's height: the plans above it and the page's list stay in view. */
    override fun onStateChanged(billingResponseCode: Int) {
        // The value is applied as a bottom padding in pixels (e.g. 240 keeps the list's last 240
        // px above the sheet), and the page is resized to match.
        content.setPadding(0, 0, 0, billingResponseCode)
        page?.onResize(billingResponseCode)
    }

    /**
     * The primary button opens the second product and the secondary button opens the third.
     */
    override fun onPrimaryAction() = helper.openSecondSku()

    override fun onSecondaryAction() = helper.openThirdSku()

    override fun onLabelClicked() = helper.toggleShowAllPlans()

    companion object {
        fun createIntent(context: Context) = Intent(context, PurchaseProActivity::class.java)
    }
}
