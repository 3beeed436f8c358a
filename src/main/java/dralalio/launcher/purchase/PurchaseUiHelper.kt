/*
 * Drives the purchase screen by turning the store's flags, connectivity and its own fields into
 * one PurchaseUiState and handing it to a PurchaseUiView. attach registers for store callbacks,
 * shows a first state and starts loading product details, and release removes the callbacks again.
 * loadSkuDetails fills the details cache and sets `loading`, and only then can openPurchaseDialog
 * send a check request, wait for the view and start the billing flow. When the connection drops,
 * both paths set `verifying`, wait for connectivity and then retry the last chosen sku. Every
 * field change is followed by updateState, which must run on the main thread.
 */
package dralalio.launcher.purchase

import androidx.lifecycle.lifecycleScope
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import dralalio.launcher.backend.model.common.CheckSkuRequest
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.JsonMedia
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.ServerConnectionException
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PurchaseUiHelper(private val launcherComponent: LauncherComponent,
                       private val view: PurchaseUiView,
                       private val activity: BaseActivity)
    : PurchaseStateStore.RefreshListener, PurchaseStateStore.PurchaseStateListener {
    /**
     * Last sku passed to openPurchaseDialog; it is opened again after a connection returns or
     * after details finish loading.
     */
    private var selectedSku: String? = null
    /**
     * True from the start of a purchase attempt until a failure branch or an enabled purchase flag
     * clears it; computeState reports BUYING only if no earlier check matched.
     */
    var buying = false

    private var showAllPlans = false
        set(value) {
            field = value
            if (value) {
                launcherComponent.eventLogger.logEvent("pro_show_all_plans")
            }
            updateState()
        }

    /**
     * Becomes true once loadSkuDetails has cached at least one product; while true, purchases may
     * start and further loads return at once.
     */
    private var loading = false

    /**
     * Cancelled before each new load, so only the latest query writes into the cache.
     */
    private var skuJob: Job? = null

    /**
     * True while a purchase or load waits for connectivity; it maps to WAITING_FOR_CONNECTION.
     */
    private var verifying = false

    val store = launcherComponent.purchaseManager

    val connectivity = launcherComponent.connectivity

    private val remoteConfig = launcherComponent.remoteConfig

    private val promoSkus = store.promoSkus
    /**
     * Null when the store has no current promo; both triples are read once, at construction.
     */
    private val currentPromoSkus = store.currentPromo?.skus

    /**
     * Cleared when the current promo expires; after that, openPurchaseDialog shows an error
     * instead of buying.
     */
    var promoActive = true

    private val skuDetailsById = HashMap<String, SkuDetails>()

    init {
        store.currentPromo?.let {
            activity.lifecycleScope.launch {
                // Example: expiresAt 5,000 ms from now delays 5 s; an already passed expiry gives
                // diff <= 0 and clears the flag at once. The coroutine runs in the activity's
                // lifecycle scope.
                val diff = it.product.expiresAt - System.currentTimeMillis()
                if (diff > 0) {
                    delay(diff)
                }
                promoActive = false
            }
        }
    }

    enum class PurchaseUiState {
        NONE,
        BUYING,
        SHOW_RESUBSCRIBE,
        VIEW_SUB_MONTHLY_OR_YEARLY,
        VIEW_SUB_ONLY_YEARLY,
        VIEW_BUY_SUB_AND_IAP,
        VIEW_ALL_PLANS,
        SHOW_PRO_UNLOCKED,
        WAITING_FOR_CONNECTION,
        VERIFICATION_RUNNING,
        VERIFICATION_FAILED,
        BILLING_CLIENT_NOT_READY,
    }

    interface PurchaseUiView {
        suspend fun awaitReady()
        fun showState(state: PurchaseUiState)
    }

    /**
     * The checks run in order and the first match wins. Billing and connection states therefore
     * hide every plan view, and showAllPlans outranks the resubscribe flag. Example: showAllPlans
     * and buying both true yields VIEW_ALL_PLANS, not BUYING.
     */
    private fun computeState(): PurchaseUiState {
        if (!store.ensureBillingReady()) {
            return PurchaseUiState.BILLING_CLIENT_NOT_READY
        } else if (store.isLoading || verifying) {
            return PurchaseUiState.WAITING_FOR_CONNECTION
        } else if (store.isBillingConnected) {
            return PurchaseUiState.VERIFICATION_FAILED
        } else if (store.isPurchaseFlowActive()) {
            return PurchaseUiState.VERIFICATION_RUNNING
        }

        if (showAllPlans) {
            return PurchaseUiState.VIEW_ALL_PLANS
        }

        if (FeatureFlags.isResubscribeEnabled()) {
            return PurchaseUiState.SHOW_RESUBSCRIBE
        }

        with(getPurchaseState()) {
            // A trial without promo or subscription is offered a resubscribe
            if (trial && !promo && !subscribed) {
                return PurchaseUiState.SHOW_RESUBSCRIBE
            }

            // Pro is shown as unlocked only when the purchase screen isn't visible and no purchase
            // is pending.
            if (!visible && !store.purchasePending) {
                return PurchaseUiState.SHOW_PRO_UNLOCKED
            }
        }

        if (buying) {
            return PurchaseUiState.BUYING
        }

        return defaultState()
    }

    /**
     * The yearly-only setting wins: with both config flags on, the result is VIEW_SUB_ONLY_YEARLY.
     */
    private fun defaultState(): PurchaseUiState {
        return if (isYearlyOnly()) {
            PurchaseUiState.VIEW_SUB_ONLY_YEARLY
        } else if (hasMonthlySub()) {
            PurchaseUiState.VIEW_SUB_MONTHLY_OR_YEARLY
        } else {
            PurchaseUiState.VIEW_BUY_SUB_AND_IAP
        }
    }

    fun updateState() {
        // The coroutines below call this after withContext(Dispatchers.IO) has returned, so only
        // the network call leaves the caller's dispatcher.
        LauncherShortcuts.assertOnMainThread()
        view.showState(computeState())
    }

    fun isShowingAllPlans(): Boolean {
        return showAllPlans
    }

    fun toggleShowAllPlans() {
        showAllPlans = !showAllPlans
    }

    /**
     * Returns the purchase state held by the store.
     */
    fun getPurchaseState(): PurchaseFlags {
        return store.getPurchaseFlags()
    }

    /** The store behind the screen, as the sheets name it. */
    val currentPromo get() = store

    fun hasActivePurchase() = getPurchaseState().purchased

    /** Loads the plans' products again (the sheets' retry). */
    fun retry() = loadSkuDetails()

    /**
     * Entries stay null until loadSkuDetails has cached that sku.
     */
    fun promoSkuDetails(): ListenerHolder<SkuDetails> {
        return ListenerHolder(
                skuDetailsById[promoSkus.first],
                skuDetailsById[promoSkus.second],
                skuDetailsById[promoSkus.third]
        )
    }

    /**
     * Null when there is no current promo; otherwise built like promoSkuDetails.
     */
    fun currentPromoSkuDetails(): ListenerHolder<SkuDetails>? {
        return currentPromoSkus?.let {
            ListenerHolder(
                    skuDetailsById[it.first],
                    skuDetailsById[it.second],
                    skuDetailsById[it.third])
        }
    }

    fun openPurchaseDialog(sku: String) {
        // An expired promo stops here before the sku is recorded, so nothing is reopened later.
        if (!promoActive) {
            ErrorReporter.showUnknownError(launcherComponent.context)
            return
        }
        selectedSku = sku
        LauncherShortcuts.vibrate(activity)

        val details = skuDetailsById[sku]
        // A purchase needs loaded details for this exact sku; otherwise the else branch loads or
        // waits.
        if (loading && details != null) {
            if (launcherComponent.preferenceStore2.isPurchasing) return
            buying = true
            updateState()
            activity.launch {
                // The request body is the JSON form of CheckSkuRequest; the response is closed
                // unread, so only success or a thrown exception matters.
                val body = launcherComponent.json.encodeToString(
                        CheckSkuRequest.serializer(),
                        CheckSkuRequest(sku, 453.toString())
                ).toRequestBody(JsonMedia.jsonMediaType)
                val request = Request.Builder()
                        .url("https://store.example/api/check-sku")
                        .post(body)
                        .build()
                try {
                    withContext(Dispatchers.IO) {
                        store.execute(request).close()
                    }
                } catch (e: ServerConnectionException) {
                    // Online means the server failed: show an error and end the attempt. Offline
                    // means wait for a connection, then rerun openPurchaseDialog from the start
                    // with selectedSku.
                    if (connectivity.isConnected()) {
                        if (!activity.isDestroyed) {
                            activity.let { context ->
                                ErrorReporter.showUnknownError(context)
                            }
                        }
                        buying = false
                        updateState()
                        return@launch
                    } else {
                        buying = false
                        verifying = true
                        updateState()
                        connectivity.awaitConnection()
                        verifying = false
                        selectedSku?.let { openPurchaseDialog(it) }
                        updateState()
                        return@launch
                    }
                }

                // The billing UI is launched only after the view reports it is ready.
                view.awaitReady()
                launcherComponent.eventLogger.logEvent("pro_purchase_flow_open")
                try {
                    store.startPurchase(activity, details)
                    return@launch
                } catch (e: BRException) {
                    // A non-retryable error while online ends the attempt. Any other error waits
                    // for connectivity and falls through to reopen the sku below.
                    if (!e.isRetryable && connectivity.isConnected()) {
                        buying = false
                        updateState()
                        return@launch
                    } else {
                        buying = false
                        verifying = true
                        updateState()
                        connectivity.awaitConnection()
                    }
                }
                verifying = false
                selectedSku?.let { openPurchaseDialog(it) }
                updateState()
            }
        } else {
            // Details are missing. Online, an error shows and a load starts, which reopens
            // selectedSku once it succeeds. Offline, the waiting state shows until a connection
            // exists.
            if (connectivity.isConnected()) {
                ErrorReporter.showUnknownError(activity)
                loadSkuDetails()
            } else {
                activity.launch {
                    verifying = true
                    updateState()
                    connectivity.awaitConnection()
                }
            }
        }
    }

    /**
     * Returns at once once details are loaded. Subscription skus are the first two of each triple
     * and in-app skus the third; listOfNotNull drops absent current-promo entries.
     */
    private fun loadSkuDetails() {
        if (loading) {
            return
        }

        val subSkus = listOfNotNull(promoSkus.first, promoSkus.second,
                currentPromoSkus?.first, currentPromoSkus?.second)
        val iapSkus = listOfNotNull(promoSkus.third, currentPromoSkus?.third)
        skuJob?.cancel()
        skuJob = activity.launch {
            // A retryable billing error first waits for connectivity and is then rethrown to the
            // retry wrapper.
            LauncherShortcuts.retryBillingOperation {
                try {
                    val iapDetails = store.querySkuDetails(iapSkus, false)
                    val subDetails = store.querySkuDetails(subSkus, true)
                    (iapDetails + subDetails).forEach {
                        skuDetailsById[it.sku] = it
                    }
                } catch (e: BRException) {
                    if (e.isRetryable) {
                        connectivity.awaitConnection()
                    }
                    throw e
                }
            }
            // An empty result leaves `loading` false, so a later call queries again.
            if (skuDetailsById.isNotEmpty()) {
                loading = true
            }
            verifying = false
            updateState()
            // Resumes a purchase the user chose before the details arrived.
            selectedSku?.takeIf { loading }?.also(::openPurchaseDialog)
        }
    }

    /**
     * The current promo's sku is preferred; the base promo's is the fallback.
     */
    fun openFirstSku() {
        (currentPromoSkus?.first ?: promoSkus.first)?.let(::openPurchaseDialog)
    }

    fun openSecondSku() {
        (currentPromoSkus?.second ?: promoSkus.second)?.let(::openPurchaseDialog)
    }

    fun openThirdSku() {
        (currentPromoSkus?.third ?: promoSkus.third)?.let(::openPurchaseDialog)
    }

    fun isAnimatePurchaseButtonElevation(): Boolean {
        // An unset config value counts as false.
        return remoteConfig.getBoolean("animate_purchase_button_elevation") ?: false
    }

    /**
     * Either the config value or the feature flag enables yearly-only.
     */
    fun isYearlyOnly() =
            remoteConfig.getBoolean("only_show_sub_plan") ?: false || FeatureFlags.isSubPlanOnlyEnabled()

    fun hasMonthlySub() =
        remoteConfig.getBoolean("show_monthly_sub") ?: false || FeatureFlags.isMonthlySubEnabled()

    /**
     * Defaults to true when unset, but still needs the monthly plan.
     */
    fun isYearlySubDiscountEnabled() =
            (remoteConfig.getBoolean("show_yearly_sub_discount") ?: true) && hasMonthlySub()

    /** A subscriber may switch between the monthly and the yearly plan while both are offered. */
    fun canChangeSubscriptionPeriod() = hasMonthlySub()

    /**
     * Unset counts as true, so the feature flag matters only when the config value is explicitly
     * false.
     */
    fun showNewProLockedBackground() =
            remoteConfig.getBoolean("show_new_pro_locked_background") ?: true ||
                    FeatureFlags.isNewProLockedBackgroundEnabled()

    fun attach() {
        // Listeners are added before the first updateState and load, so store changes from then on
        // refresh the view.
        store.ignorePurchases()

        store.addRefreshListener(this)

        store.addPurchaseListenerOrNotify(this)

        updateState()
        loadSkuDetails()
    }

    /**
     * Pairs with attach; without it the store keeps references to this helper and its activity.
     */
    fun release() {
        store.removeRefreshListener(this)
        store.removePurchaseListener(this)
    }

    /**
     * An enabled purchase ends the buying state before the view is refreshed.
     */
    override fun onPurchaseStateChanged(flags: PurchaseFlags) {
        if (flags.enabled) {
            buying = false
        }

        updateState()
    }

    override fun onWarningChanged() {
        updateState()
    }
}

/** The three products of a plan (monthly, yearly, lifetime) with their store details. */
typealias ListenerHolder<T> = PurchaseOffers<T>
