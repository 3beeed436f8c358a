/*
 * Keeps the app's pro purchase state and ties together the store's billing client, the local
 * purchase table, remote config and the purchase screens. The BillingClient built at construction
 * reports every purchase result to onPurchasesUpdated, which passes it over a channel to
 * launchPurchaseFlow, the channel's only reader. Verification and refreshing are handed to
 * PurchaseVerificationManager, which gets this store and the same client. The current
 * PurchaseFlags sit in an AtomicReference and change through setPurchaseState, which notifies
 * listeners and refreshes the home promotion row. Product ids are dotted strings: part two gives
 * the type, part three must be "pro", part four gives the period, and the leading number picks a
 * free-trial entry.
 */
package dralalio.launcher.purchase

import android.content.SharedPreferences
import dralalio.launcher.savesystem.AppEnvironment

import app.launcher.screenBounds
import android.app.Activity
import android.content.ActivityNotFoundException
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.serialization.json.Json
import app.launcher.ErrorReporter
import app.launcher.logError
import app.launcher.FeatureFlags
import app.launcher.ActionRow
import app.launcher.ShortcutResolver
import app.launcher.Choice
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import app.launcher.buildPromotionText
import app.launcher.logWarning
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.PurchaseInfoRequest
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.ui.HomeController
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.savesystem.OnConfigUpdatedListener
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.BRException
import dralalio.launcher.util.AppOptionsDialogs
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.JsonMedia
import dralalio.launcher.util.PVException
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.LinkOpener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Kotlin runs property initializers and init blocks top to bottom, so billingClient must precede
 * billingHelper, and billingHelper must precede purchaseState, which reads from it while the
 * object is still being built.
 */
class PurchaseStateStore(
    internal val app: FullCoreComponent,
    startupData: DatabaseSnapshot
) : PurchasesUpdatedListener, ShortcutResolver, OnConfigUpdatedListener {

    companion object

    /**
     * Cleared when a purchase flow ends with OK and flipped by togglePending; isPurchaseInProgress
     * reports it.
     */
    private var purchaseInProgress = false
    private var promoShown = false
    private val purchaseRepository = app.database.purchaseDao()
    private val remoteConfig = app.saveManager
    private val context = app.context
    /**
     * A var built once at construction; billingHelper and billingFlow are given this same
     * instance.
     */
    private var billingClient: BillingClient = BillingClient
        .newBuilder(context)
        .apply {
            enablePendingPurchases()
            // Routes every purchase result from the store to onPurchasesUpdated below.
            setListener(this@PurchaseStateStore)
        }
        .build()
    private val billingHelper = PurchaseVerificationManager(app, this, billingClient)

    /**
     * Channel() with no capacity is a rendezvous channel. The trySend in onPurchasesUpdated
     * delivers a result only while launchPurchaseFlow is suspended in receive; a result that
     * arrives at any other time is dropped.
     */
    private val eventChannel: Channel<BillingResult> by LauncherShortcuts.lazy { Channel<BillingResult>() }
    /**
     * addRefreshListener keeps this list free of duplicates; updateWarningState calls each entry
     * in order.
     */
    private var refreshListeners = ArrayList<RefreshListener>()
    /**
     * Unlike refreshListeners, adding here does no duplicate check, so a listener added twice is
     * called twice per change.
     */
    private val purchaseListeners = ArrayList<PurchaseStateListener>()
    /**
     * The starting flags come from the purchases in the snapshot loaded at startup, so listeners
     * get a value before billing has connected.
     */
    private val purchaseState = AtomicReference(billingHelper.checkPurchasesFor(startupData))
    private val offerProvider = PromoOfferFinder(app, this)

    init {
        // Registers for remote-config changes so onConfigUpdated can re-evaluate the home
        // promotion row.
        remoteConfig.addListener(this)
    }

    /**
     * The block given to the connection reloads purchases, re-evaluates the promotion row,
     * refreshes with loading shown, and then processes every purchase the helper holds.
     */
    private val billingFlow = BillingConnection(app, billingClient, app.eventLogger) {
        billingHelper.refreshPurchases()
        app.analytics.refresh(Choice.PRO_PROMOTION, this)
        setLoading(true)
        billingHelper.processPurchases(billingHelper.allPurchases)
    }


    /**
     * Button model for the pro entry points; action wraps onClick so it can be set directly as a
     * View.OnClickListener.
     */
    class PurchaseButton(
        val title: CharSequence,
        val subtitle: CharSequence?,
        val onClick: (View) -> Unit
    ) {
        val action get() = View.OnClickListener { onClick(it) }
    }

    interface PurchaseStateListener {
        fun onPurchaseStateChanged(state: PurchaseFlags)
    }


    interface RefreshListener {
        fun onWarningChanged()
    }


    /**
     * Resumes the waiting querySkuDetails call. The continuation is held weakly, so if it has been
     * collected, the response is ignored.
     */
    inner class BillingConnectionListener(
        continuation: CancellableContinuation<List<SkuDetails>>
    ) : SkuDetailsResponseListener {

        private val ref = WeakReference(continuation)

        override fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: List<SkuDetails>?) {
            when (result.responseCode) {
                // After starting a reconnect, this case does not return; it falls through to the
                // exception below.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> reconnectBilling()
                BillingClient.BillingResponseCode.OK -> {
                    // A successful response with a null list resumes with an empty list, which
                    // callers treat as "nothing found".
                    ref.get()?.resume(skuDetailsList ?: emptyList())
                    return
                }
                // Disconnect, unavailable and generic error responses are not logged; any other
                // non-OK code is logged. All non-OK codes then fail the caller with BRException.
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR -> Unit
                else -> BRException(result).logError()
            }

            ref.get()?.resumeWithException(BRException(result))
        }
    }


    /**
     * Only a weak reference to the view reaches the activities' event hub, so a queued event does
     * not keep the view alive.
     */
    private fun showPromoOnView(viewRef: WeakReference<View>, entryPoint: PurchaseEntryPoint) {
        app.activityEventHub.notifyActivities(QuickPurchaseFlowLambda(this, viewRef, entryPoint))
    }


    private fun isSubscriptionSku(sku: String): Boolean =
        getProductType(sku) == ProductType.PRO_SUB


    private fun isBillingReady(): Boolean =
        billingClient.isReady


    // Onboarding flag 4 is set once the promotion was opened from home
    private fun shouldShowPromo(): Boolean =
        remoteConfig.getBoolean("show_pro_promotion_in_home") == true
                && getCurrentOffer() != null
                && (app.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0L) and 4L) != 4L
                && isBillingReady()
                && !getPurchaseFlags().enabled


    /**
     * Decides which home rows are visible. Any Choice other than these three throws
     * SwitchCaseException, so callers must pass only the types this resolver handles.
     */
    override fun matches(type: Choice): Boolean = when (type) {
        Choice.PURCHASE_FAILED -> shouldShowWarning()
        Choice.PRO_UPGRADE -> promoShown
        Choice.PRO_PROMOTION -> shouldShowPromo()
        else -> throw SwitchCaseException(type)
    }


    /**
     * Maps a product id to the billing SKU type. An id that getProductType rejects gives null, for
     * example "7.sub.basic.yearly".
     */
    fun skuTypeFor(sku: String): String? = when (getProductType(sku)) {
        ProductType.PRO_IAP -> BillingClient.SkuType.INAPP
        ProductType.PRO_SUB -> BillingClient.SkuType.SUBS
        null -> null
    }

    fun addRefreshListener(listener: RefreshListener) {
        if (!refreshListeners.contains(listener)) refreshListeners.add(listener)
    }

    /**
     * The default is false; callers that want the loading state pass true.
     */
    fun setLoading(loading: Boolean = false) =
        billingHelper.refreshPurchases(loading)

    fun togglePending() {
        purchaseInProgress = !purchaseInProgress
    }

    fun isPurchaseFlowActive(): Boolean =
        billingHelper.isVerificationPending()

    fun removeRefreshListener(listener: RefreshListener) {
        refreshListeners.remove(listener)
    }

    /**
     * Reads the whole purchase table on the IO dispatcher and joins the entries' toString output
     * with a blank line between them. The dialog is shown back on the launching context.
     */
    fun showPurchaseHistory(activity: Activity) {
        app.launch {
            val title = activity.getString(2131820727)
            val message = withContext(Dispatchers.IO) {
                purchaseRepository.getAll().joinToString("\n\n") { it.toString() }
            }
            AppOptionsDialogs.showDebugTextDialog(app, title, message)
        }
    }


    /**
     * Switches the one active subscription between monthly and yearly through a replacement
     * purchase. It does nothing while the controller is busy.
     */
    fun tryChangeSubscriptionPeriod(controller: HomeController, activity: AppCompatActivity) {
        if (controller.getState().isBusy()) {
            return
        }
        activity.lifecycleScope.launch {
            val oldPurchase = withContext(Dispatchers.IO) {
                purchaseRepository.getAll()
            }
                .singleOrNull {
                    it.isActive
                            && isSubscriptionSku(it.productId)
                }
                ?: return@launch
            val currentPeriod = getBillingPeriod(oldPurchase.productId)
                ?: return@launch
            // Example: an active "5.sub.pro.monthly" is MONTHLY, so the target is the running
            // offer's yearly SKU or, with no offer, the default "7.sub.pro.yearly". A LIFETIME
            // period throws SwitchCaseException here.
            val id = when (currentPeriod) {
                BillingPeriod.MONTHLY -> getCurrentOffer()?.getSkus()
                    ?.getYearly() ?: getDefaultSkus().getYearly()
                BillingPeriod.YEARLY -> getCurrentOffer()?.getSkus()
                    ?.getMonthly() ?: getDefaultSkus().getMonthly()
                else -> throw SwitchCaseException(
                    currentPeriod
                )
            }

            // A null id becomes an empty list, which querySkuDetails answers with an empty result
            // without calling billing, so the early return below also covers that case.
            val skuDetails = querySkuDetails(listOfNotNull(id), true)
            if (skuDetails.isEmpty()) {
                return@launch
            }
            try {
                // Passing oldPurchase makes launchPurchaseFlow attach the old purchase token, so
                // the store treats this as a subscription change rather than a second
                // subscription.
                launchPurchaseFlow(activity, skuDetails.first(), oldPurchase)
            } catch (e: BRException) {
                // Failures are already reported by launchPurchaseFlow
            }
        }
    }

    fun getVerificationError(): PVException? =
        billingHelper.getLastError()

    /**
     * getAndSet swaps the value atomically and returns the previous one. When the previous value
     * equals the new state, no listener is called and the promotion row is not refreshed.
     */
    fun setPurchaseState(state: PurchaseFlags) {
        if (purchaseState.getAndSet(state) == state) {
            return
        }
        val message = "E changed to: $state"
        for (listener in purchaseListeners) {
            listener.onPurchaseStateChanged(state)
        }
        // The promotion row depends on the flags through shouldShowPromo, so it is refreshed after
        // every real change.
        app.analytics.refresh(Choice.PRO_PROMOTION, this)
    }

    /**
     * Runs the call synchronously on the calling thread. Transport failures and
     * IllegalStateException become ServerConnectionException. Any code other than 200, including
     * other 2xx codes, closes the response and throws HttpException. On success the caller owns
     * the returned response and must close it.
     */
    fun executeRequest(request: Request): Response {
        val response = try {
            app.httpClient
                .newCall(request)
                .execute()
        } catch (ex: IOException) {
            throw ServerConnectionException(true, ex)
        } catch (ex: IllegalStateException) {
            throw ServerConnectionException(true, ex)
        }
        if (response.code != 200) {
            response.close()
            throw HttpException(response.code)
        }
        return response
    }

    /** Runs [request] and hands the body of its answer to [parse]. */
    fun <T> executeRequest(request: Request, parse: (String) -> T): T =
        executeRequest(request).use { parse(it.body!!.string()) }

    /** The purchase tokens of the stored purchases. */
    val skus: List<String?> get() = purchaseRepository.getAll().map { it.purchaseToken }

    /** The server's sign-in token (the purchase's JWT) that the weather requests carry. */
    val authToken: String? get() = purchaseRepository.getAll().firstNotNullOfOrNull { it.jwt }

    /**
     * Called only after getProductType accepts the id, which guarantees at least four parts, so
     * index 3 exists. Example: "5.sub.pro.monthly" gives MONTHLY, and "6.iap.pro.lifetime" gives
     * LIFETIME.
     */
    fun getBillingPeriod(sku: String): BillingPeriod? {
        getProductType(sku) ?: return null
        return when (sku.split(".")[3]) {
            "monthly" -> BillingPeriod.MONTHLY
            "yearly" -> BillingPeriod.YEARLY
            "lifetime" -> BillingPeriod.LIFETIME
            else -> null
        }
    }

    fun shouldShowWarning(): Boolean =
        billingHelper.isRestoring()

    /**
     * Clears flag 16 through the DAO on the IO dispatcher before refreshing, so the refresh sees
     * the cleared flag.
     */
    fun refreshPurchases() {
        app.launch {
            withContext(Dispatchers.IO) { purchaseRepository.resetFlag(null, 16) }
            setLoading(true)
        }
    }

    /**
     * With notifyNow, the listener gets the current flags before it is registered, so it cannot
     * receive a change twice from this call.
     */
    fun addPurchaseStateListener(listener: PurchaseStateListener, notifyNow: Boolean = false) {
        if (notifyNow) {
            listener.onPurchaseStateChanged(getPurchaseFlags())
        }
        purchaseListeners.add(listener)
    }


    /**
     * When the client is not ready, this starts a reconnect and returns false at once. Callers
     * have to try again later, as awaitResolution does.
     */
    fun ensureBillingReady(): Boolean = if (isBillingReady()) true
    else reconnectBilling().let { false }


    fun startPurchaseVerification() {
        billingHelper.startPurchaseVerification()
    }


    /**
     * Each remote-config key falls back to its built-in id when the key is null. The positional
     * order is monthly, yearly, then lifetime.
     */
    fun getDefaultSkus(): PurchaseOffers<String> {
        return PurchaseOffers(
            remoteConfig.getString("sku_sub_monthly") ?: "5.sub.pro.monthly",
            remoteConfig.getString("sku_sub") ?: "7.sub.pro.yearly",
            remoteConfig.getString("sku_iap") ?: "6.iap.pro.lifetime"
        )
    }

    /**
     * Reads the DAO on the calling thread. Among active entries that have an order id, it returns
     * the order id with the largest purchaseTime, or null when there is none.
     */
    fun getLatestOrderId(): String? {
        val entry = app.database.purchaseDao().getAll()
            .filter { it.isActive && it.orderId != null }
            .maxByOrNull { it.purchaseTime }
        return entry?.orderId
    }

    fun openSubscriptionManagement(view: View? = null) {
        // With no subscription purchase, or more than one, productId is null and the general
        // subscriptions page opens instead of the page for one product.
        val activePurchase = billingHelper.allPurchases
            .singleOrNull { isSubscriptionSku(it.skus.first()) }
        val productId = activePurchase?.skus?.first()
        val destination = if (productId.isNullOrEmpty()) {
            "https://play.google.com/store/account/subscriptions"
        } else {
            String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=dralalio.launcher", productId)
        }
        LinkOpener.openUrl(context, destination, view)
    }

    /**
     * Example: "6.iap.pro.lifetime" splits into four parts with "pro" third and "iap" second,
     * giving PRO_IAP. "5.sub.plus.monthly" fails the "pro" check, and a three-part id fails the
     * size check; both give null.
     */
    fun getProductType(sku: String): ProductType? {
        val parts = sku.split(".")
        if (parts.size < 4) {
            return null
        } else if (parts[2] != "pro") {
            return null
        }
        return when (parts[1]) {
            "sub" -> ProductType.PRO_SUB
            "iap" -> ProductType.PRO_IAP
            else -> null
        }
    }

    /**
     * A plain atomic read with no lock; it can race with setPurchaseState and return the value
     * from just before a change.
     */
    fun getPurchaseFlags(): PurchaseFlags = purchaseState.get()

    val preferenceStore: PurchaseFlags get() = getPurchaseFlags()

    fun refresh() = refreshPurchases()

    fun getState() = getPurchaseFlags()

    fun state() = getState()

    fun showPurchase(view: View?, entryPoint: PurchaseEntryPoint) = openPurchaseScreen(view, entryPoint)

    // The typed commands' names (SecretCommandHelper)
    fun showPurchases(activity: Activity) = showPurchaseHistory(activity)
    /**
     * The forwarders below let other callers use these names for the main methods.
     */
    fun restorePurchases() = restorePurchasesAndShowUserResult()
    fun setIgnoreFlag(selective: Boolean) = ignorePurchases(selective)
    fun reset() = refreshPurchases()
    fun clearCache() = billingHelper.clearCache()

    /** A null [state] is that of a device that owns nothing (the typed command "pro0"). */
    fun setPurchaseState(state: PurchaseFlags?, entryPoint: PurchaseEntryPoint) =
        setPurchaseState(state ?: PurchaseFlags(false, false, false, false, false))

    /**
     * Forwards to BillingConnection, which owns the connection attempts.
     */
    fun reconnectBilling() {
        billingFlow.tryConnect()
    }

    fun getOrderIds(): List<String?> =
        purchaseRepository.getAll().map { it.orderId }


    /**
     * An empty id list returns at once without calling billing. Otherwise the coroutine suspends
     * until BillingConnectionListener resumes it with the details or with BRException.
     */
    suspend fun querySkuDetails(
        productIds: List<String>,
        isSubscribe: Boolean
    ): List<SkuDetails> {
        if (productIds.isEmpty()) {
            return emptyList()
        }
        return suspendCancellableCoroutine { nc ->
            val request = SkuDetailsParams
                .newBuilder()
                .apply {
                    setSkusList(productIds)
                    // One query covers a single SKU type, so subscriptions and one-time products
                    // must be queried separately.
                    setType(if (isSubscribe) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
                }
                .build()
            billingClient.querySkuDetailsAsync(request, BillingConnectionListener(nc))
        }
    }

    /**
     * Shows one of four messages: restore found something, restore found nothing, connection
     * problem, or another billing failure. The result always reaches the user as a long toast.
     */
    fun restorePurchasesAndShowUserResult() {
        app.launch {
            val messageRes = try {
                if (billingHelper.restorePurchasesSuspend()) 2131821081 else 2131820780
            } catch (e: BRException) {
                if (e.isConnectionProblem()) 2131820777 else 2131820784
            }
            Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
        }
    }


    /**
     * The number before the first dot is a 1-based index into the remote list. With the default
     * "0,7,7,61,0,0,7", "7.sub.pro.yearly" reads values[6], which is 7, and "5.sub.pro.monthly"
     * reads values[4], which is 0. An id with no dot, or a non-numeric prefix, gives null; the
     * non-numeric case is also logged.
     */
    fun getFreeTrialDays(sku: String): Int? {
        val dot = sku.indexOf(".")
        if (dot == -1) {
            return null
        }
        val index = try {
            Integer.parseInt(sku.substring(0, dot))
        } catch (ex: NumberFormatException) {
            ex.logWarning("invalid value: $sku")
            return null
        }
        val values = remoteConfig
            .getIntList("free_trial_days_per_sku", "0,7,7,61,0,0,7")
            ?: return null
        // An index beyond the list's length gives null. For example, with the seven default
        // values, an index of 8 returns null here.
        if (values.size < index) {
            return null
        }
        return values[index - 1]
    }


    /**
     * Like tryChangeSubscriptionPeriod, this gives null unless exactly one active subscription
     * entry exists.
     */
    suspend fun getActivePurchasePeriod(): BillingPeriod? {
        val purchase = withContext(Dispatchers.IO) { purchaseRepository.getAll() }
            .singleOrNull {
                it.isActive && isSubscriptionSku(it.productId)
            }
            ?: return null
        return getBillingPeriod(purchase.productId)
    }

    fun isPurchaseInProgress(): Boolean = purchaseInProgress


    /**
     * Posts the product id and purchase token as JSON and decodes the answer, running
     * synchronously on the calling thread. Failures map to PVException codes: 0 for no connection,
     * 1 for a 404, and 3 for any other status, a missing body or an unreadable body.
     */
    @Throws(PVException::class)
    fun fetchPurchaseInfo(
        json: Json,
        client: OkHttpClient,
        entitlementInfo: PurchaseEntitlement
    ): PurchaseInfoResponse {
        val requestJson =
            json.encodeToString(
                PurchaseInfoRequest.serializer(), PurchaseInfoRequest(
                    entitlementInfo.productId,
                    entitlementInfo.purchaseToken
                )
            )
        val request = Request.Builder()
            .url("https://launcher.example/api/purchase-info")
            .post(requestJson.toRequestBody(JsonMedia.jsonMediaType))
            .build()
        val response = try {
            client.newCall(request).execute()
        } catch (ex: IOException) {
            throw PVException(0, entitlementInfo, ex)
        } catch (ex: IllegalStateException) {
            throw PVException(0, entitlementInfo, ex)
        }
        // use closes the response on every path, including the throws inside the status check.
        response.use {
            when (val code = it.code) {
                200 -> Unit
                404 -> throw PVException(1, entitlementInfo, HttpException(code))
                else -> throw PVException(3, entitlementInfo, HttpException(code))
            }
            return try {
                it.body?.use { body ->
                    json.decodeFromString(PurchaseInfoResponse.serializer(), body.string())
                } ?: throw PVException(3, entitlementInfo, RuntimeException("Empty response body"))
            } catch (ex: SerializationException) {
                throw PVException(3, entitlementInfo, ex)
            } catch (ex: IOException) {
                throw PVException(3, entitlementInfo, ex)
            }
        }
    }


    /**
     * Builds the home rows whose visibility matches decides. Every row opens the purchase screen
     * with the UNKNOWN entry point.
     */
    override fun resolve(
        type: Choice,
        host: ActionRow.ItemHost
    ): ActionRow =
        when (type) {
            Choice.PRO_UPGRADE ->
                ActionRow(
                    host,
                    titleRes = R.string.promotion_upgrade_to_pro_promo,
                    iconRes = R.drawable.ic_services_service_previewable_colored_dna,
                    onClick = { _, view -> openPurchaseScreen(view, PurchaseEntryPoint.UNKNOWN) }
                )
            Choice.PURCHASE_FAILED ->
                ActionRow(
                    host,
                    titleRes = R.string.subscription_end_warning,
                    iconRes = 2131230953,
                    onClick = { _, view -> openPurchaseScreen(view, PurchaseEntryPoint.UNKNOWN) }
                )
            // Uses the running offer's headline as the title when there is one, otherwise the
            // fallback title.
            Choice.PRO_PROMOTION ->
                ActionRow(
                    host,
                    title = getCurrentOffer()?.getHeadline()
                        ?: context.getText(R.string.promotion_fallback_title),
                    labelRes = R.string.hsi_open,
                    iconRes = 2131230953,
                    onClick = { _, view ->
                        host.core.eventLogger.logEvent("open_pro_promotion_in_home")
                        host.core.billingFlow.addFlag(4L)
                        openPurchaseScreen(view, PurchaseEntryPoint.UNKNOWN)
                    }
                )
            else -> throw SwitchCaseException(type)
        }

    /**
     * The purchases list is not used here. After an OK result, launchPurchaseFlow's
     * setLoading(true) reloads purchases through the helper.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        eventChannel.trySend(result)
    }

    fun getPurchaseHistoryTitle(): CharSequence =
        context.getString(R.string.hsi_purchase_history)


    /**
     * Same status handling as executeRequest, plus two more cases: a body that cannot be read, and
     * a null body, both become ServerConnectionException before parse runs. The response is closed
     * in every case.
     */
    fun <T> fetch(request: Request, parse: (String) -> T): T {
        val response = executeRequest(request)
        return response.use {
            val body = try {
                it.body?.string()
            } catch (ex: IOException) {
                throw ServerConnectionException(true, ex)
            } ?: throw ServerConnectionException(true, null, "response body null")
            parse(body)
        }
    }


    /**
     * Gives the smallest purchaseTime among active entries. An empty table gives null, and any
     * failure is logged and also gives null.
     */
    suspend fun queryForEarliestPurchaseDate(): Long? = withContext(Dispatchers.IO) {
        try {
            purchaseRepository.getAll()
                .filter { it.isActive }
                .minByOrNull { it.purchaseTime }
                ?.purchaseTime
        } catch (ex: Exception) {
            ex.logError()
            null
        }
    }


    /**
     * Sets bit 0x80 on stored entries. With selective true, it skips entries that are unverified,
     * unacknowledged or already ignored, and entries with an order id that are not licensed. With
     * selective false, it marks every entry.
     */
    fun ignorePurchases(selective: Boolean) {
        app.launch {
            withContext(Dispatchers.IO) {
                try {
                    for (entry in purchaseRepository.getAll()) {
                        if (selective && (!entry.isVerified()
                                    || !entry.isAcknowledged || entry.isIgnored()
                                    || entry.orderId != null && !entry.isLicensed())) {
                            continue
                        }
                        purchaseRepository.updateFlags(entry.purchaseToken, entry.flags or 0x80)
                    }
                } catch (e: Exception) {
                    e.logError()
                }
            }
            setLoading(true)
        }
    }


    /**
     * Must run on the main thread. It suspends from launching the flow until onPurchasesUpdated
     * passes the result through eventChannel. It returns normally only for OK; every other code
     * ends in BRException.
     */
    @Throws(BRException::class)
    suspend fun launchPurchaseFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        oldPurchase: PurchaseEntitlement? = null
    ) {
        LauncherShortcuts.assertOnMainThread()

        val billingFlowParams = BillingFlowParams
            .newBuilder()
            .apply {
                if (oldPurchase != null) {
                    setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(oldPurchase.purchaseToken).build())
                }
            }
            .setSkuDetails(skuDetails)
            .build()
        billingClient.launchBillingFlow(activity, billingFlowParams)

        // Suspends until the next result arrives. Because the channel is a rendezvous channel,
        // only results sent while this call waits can reach it.
        val result = eventChannel.receive()
        val responseCode = result.responseCode
        val message = "onPurchasesUpdated; response code: $responseCode"

        when (responseCode) {
            // A disconnect is logged and a reconnect is started, and the caller still gets the
            // exception below.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                BRException(result).logError()
                reconnectBilling()
            }
            BillingClient.BillingResponseCode.OK -> {
                purchaseInProgress = false
                setLoading(true)
                return
            }
            // Cancellation, unavailability and generic errors are expected and not logged, but
            // they still throw.
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> Unit
            // An already-owned item triggers a refresh without the loading state, so the purchase
            // can still be picked up, and the call then throws like the other failures.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                setLoading()
            else ->
                BRException(result).logError()
        }
        throw BRException(result)
    }

    /**
     * Chooses the pro button's text and subtitle from the flags, remote config and the running
     * offer. The click action is decided when the button is clicked, not when it is built.
     */
    fun getPurchaseButton(
        isServicePreferences: Boolean,
        entryPoint: PurchaseEntryPoint
    ): PurchaseButton {
        val purchaseState = getPurchaseFlags()
        val proEnabled = purchaseState.enabled
        val action: (View) -> Unit = { view ->
            val showSheet = !isServicePreferences
                    && (FeatureFlags.isQuickPurchaseEnabled()
                    || remoteConfig.getBoolean("enable_quick_purchase") ?: false)
            if (showSheet) showPromoOnView(WeakReference(view), entryPoint)
            else openPurchaseScreen(view, entryPoint)
        }
        // When the flags are not enabled, the button is the plain upgrade text with no subtitle,
        // and nothing is logged.
        if (!proEnabled) {
            return PurchaseButton(context.getText(R.string.my_services_upgrade_to_pro), null, action)
        }
        app.eventLogger.logEvent("show_purchase_screen_button")
        // A missing config value counts as version 2. Version 1 shows generated promotion text,
        // version 2 shows the offer's headline, and either needs a running offer.
        val buttonVersion: Number = remoteConfig
            .getNumber("purchase_screen_button_version") ?: 2
        val buttonText = when (isServicePreferences) {
            true -> R.string.my_services_upgrade_to_pro
            else -> R.string.my_services_open_pro_screen
        }.let { context.getString(it) }
        val offer = getCurrentOffer()
        val subtitle: CharSequence? = when {
            offer != null && buttonVersion == 1 -> {
                context.buildPromotionText(
                    R.string.promotion_dynamic_headline,
                    R.string.promotion_fallback_title,
                    R.string.promotion_fallback_description
                )
            }
            offer != null && buttonVersion == 2 -> {
                offer.getHeadline()
            }
            // With no offer subtitle, a purchased state shows the instruction for managing the
            // subscription; any other state shows no subtitle.
            purchaseState.purchased -> {
                context.getString(R.string.account_manage_subscription_instruction)
            }
            else -> null
        }
        return PurchaseButton(buttonText, subtitle, action)
    }

    /**
     * Config changes can switch the promotion key or the offers, so the row is re-evaluated.
     */
    override fun onConfigUpdated() {
        app.analytics.refresh(Choice.PRO_PROMOTION, this)
    }

    fun isRefreshing(): Boolean =
        billingHelper.isBillingUnavailable()

    fun removePurchaseStateListener(listener: PurchaseStateListener) {
        purchaseListeners.remove(listener)
    }


    /**
     * Refreshes the warning row first and then every refresh listener, so a listener that reads
     * the rows sees the new state.
     */
    fun updateWarningState() {
        app.analytics.refresh(Choice.PURCHASE_FAILED, this)
        refreshListeners.forEach(RefreshListener::onWarningChanged)
        val message = "updateWarningState; showWarning: " + shouldShowWarning()
    }


    /**
     * Logs the open event, plus a per-entry-point event when the flags are enabled, and then
     * starts the pro activity.
     */
    fun openPurchaseScreen(view: View?, entryPoint: PurchaseEntryPoint) {
        val analytics = app.eventLogger
        if (getPurchaseFlags().enabled) {
            analytics.logEvent("pro_activity_open")
            val event = when (entryPoint) {
                PurchaseEntryPoint.UNKNOWN -> null
                PurchaseEntryPoint.DETAILS -> "pro_activity_open_from_details"
                PurchaseEntryPoint.SETTINGS -> "hsi_open_settings"
                PurchaseEntryPoint.BOTTOM_HSI -> "pro_activity_open_from_bottom_hsi"
                PurchaseEntryPoint.FEATURE_PREVIEW -> "pro_activity_open_from_feature_preview"
            }
            if (event != null) {
                analytics.logEvent(event)
            }
        } else {
            analytics.logEvent("pro_activity_purchased_open")
        }
        // With a view, the activity starts from the stored context with a clip-reveal animation
        // from that view, or the default animation when none can be made. Start failures are shown
        // to the user, not thrown.
        if (view != null) {
            val intent = PurchaseProActivity.createIntent(context)
            val context = this.context
            intent.addTaskFlags()
            intent.sourceBounds = view.screenBounds
            val options = ViewAnimations.makeClipRevealOptions(view) ?: ViewAnimations.makeDefaultOptions(context)
            try {
                context.startActivity(intent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showActivityNotFound(context)
            } catch (e: Exception) {
                ErrorReporter.showError(context, e)
            }
        } else {
            // Without a view, the start goes through the activity event hub. The intent is started
            // from a live activity, and nothing happens if the reference has been cleared.
            app.activityEventHub.notifyActivities { activityRef ->
                val activity = activityRef.get()
                if (activity != null) {
                    val intent = PurchaseProActivity.createIntent(context)
                    intent.sourceBounds = null
                    activity.startActivity(intent)
                    activity.overridePendingTransition(2130772037, 2130772040)
                }
            }
        }
    }


    /**
     * Each call asks PromoOfferFinder again; nothing is cached here.
     */
    fun getCurrentOffer(): PromotionOffer? =
        offerProvider.findActiveOffer()

    val currentPromo: PromotionOffer? get() = getCurrentOffer()

    /** The running offer as the locked pro page shows it, with its line and icon. */
    val promotion get() = currentPromo?.let {
        // A missing headline becomes an empty summary, so the entity always gets a string.
        ShortcutEntity(context, it, it.skus, summary = it.getHeadline() ?: "", highlighted = it.highlighted)
    }

    /** The unlocked page's action: the subscription in the store. */
    fun showPurchaseFlow() = openSubscriptionManagement()

    suspend fun queryEarliestPurchaseDate() = queryForEarliestPurchaseDate()

    /** The products offered when no promotion runs. */
    val promoSkus: PurchaseOffers<String> get() = getDefaultSkus()

    suspend fun startPurchase(activity: Activity, skuDetails: SkuDetails) = launchPurchaseFlow(activity, skuDetails)

    /** The pro screen's names: billing answers but lost its purchases, a verification failed, a purchase flow is open. */
    val isLoading get() = isRefreshing()
    val isBillingConnected get() = getVerificationError() != null
    val purchasePending get() = isPurchaseInProgress()

    fun execute(request: Request) = executeRequest(request)

    fun getLastError() = getVerificationError()

    fun retryPurchase() = startPurchaseVerification()

    fun ignorePurchases() = ignorePurchases(false)

    fun addPurchaseListenerOrNotify(listener: PurchaseStateListener) = addPurchaseStateListener(listener, true)

    fun removePurchaseListener(listener: PurchaseStateListener) = removePurchaseStateListener(listener)

    fun openPro(view: View?, entryPoint: PurchaseEntryPoint) = openPurchaseScreen(view, entryPoint)

    /** A subscription's state on the purchase server. */
    fun verifyPurchaseInfo(config: AppEnvironment, settings: SharedPreferences, entitlement: PurchaseEntitlement) =
        JwtService.fetchPurchaseInfo(config, settings, entitlement)

    /** Whether a failed verification locks pro until it succeeds (remote config "strict_purchase_verification"). */
    class VerificationPolicy(private val strict: Boolean) {
        fun isStrict() = strict
    }

    /**
     * Only an explicit true from remote config makes the policy strict; a missing value gives
     * false.
     */
    fun verificationPolicy() = VerificationPolicy(remoteConfig.getBoolean("strict_purchase_verification") == true)

    /** Waits until the billing service answers again (the user signed in to the store, or the connection is back). */
    suspend fun awaitResolution() {
        // Each failed check starts another reconnect and then waits five seconds. The loop ends as
        // soon as the client is ready, or when the coroutine is cancelled during delay.
        while (!ensureBillingReady()) kotlinx.coroutines.delay(5000L)
    }
}

/** The resubscribe action of the pro screen: the store's page for the user's subscriptions. */
fun PurchaseStateStore.launchPurchase() = openSubscriptionManagement()
