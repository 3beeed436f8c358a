/*
 * Keeps the stored purchase entitlements in step with the Google Play Billing client and a
 * purchase state store, and turns them into PurchaseFlags. An observer set up in init re-evaluates
 * the entitlements whenever the database emits and publishes the result to api. refreshPurchases
 * compares the billing client's live purchases with the last synced list and launches a sync
 * coroutine, which reconciles them through processPurchases. startPurchaseVerification retries
 * refreshJwtAndAcknowledgePurchases with backoff; that method acknowledges purchases and renews
 * each entitlement's JWT through updateJwt. The flags billingUnavailable, refreshRequested and
 * lastError are shared by these paths, and updateRestoreState, which must run on the main thread,
 * folds them into restoring.
 */
package dralalio.launcher.purchase

import app.launcher.logError
import androidx.core.content.edit
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import app.launcher.toLogString
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.util.BRException
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.PVException
import dralalio.launcher.util.SwitchCaseException
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.auth0.android.jwt.JWT
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class PurchaseVerificationManager(
    internal val appCore: FullCoreComponent,
    internal val api: PurchaseStateStore,
    internal val billingClient: BillingClient
) {

    // Properties

    internal val purchaseStore = appCore.database.purchaseDao()
    /**
     * Only used to load ClientIdentity before JWTs are refreshed.
     */
    private val context = appCore.context

    /**
     * Set while startPurchaseVerification waits on the purchase resolver after an error that needs
     * user action.
     */
    private var billingUnavailable = false
    /**
     * True from the start of startPurchaseVerification until its retry loop ends.
     */
    private var verificationPending = false
    /**
     * One of the three conditions updateRestoreState needs before it reports restoring.
     */
    private var refreshRequested = false
    private var restoring = false

    /**
     * The purchase list last handed to launchPurchaseSync; refreshPurchases compares against it to
     * skip syncs that would change nothing.
     */
    private var lastPurchases: List<Purchase> = Collections.emptyList<Purchase>()
    /**
     * Kept only while updateRestoreState finds the state blocked; otherwise updateRestoreState
     * clears it.
     */
    private var lastError: PVException? = null

    /**
     * Holds the running verification loop so that a new call to startPurchaseVerification can
     * cancel it first.
     */
    private var verificationJob: Job? = null

    init {
        // The observer is registered for the life of this object and fires on every change to the
        // stored entitlements.
        purchaseStore.observeAll().observeForever { entitlements ->
            appCore.launch {
                // Evaluation runs off the main thread, but the steps after it must resume where
                // updateRestoreState's main-thread assertion holds.
                val res = withContext(Dispatchers.Default) {
                    PurchaseEvaluator.evaluate(api, appCore, entitlements)
                }
                val rejected = res.rejected
                // Rejected entitlements get a null passed to updateBySku, and a forced refresh
                // then re-reads the billing client even if its purchase list has not changed.
                if (rejected.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        for (entitlement in rejected) {
                            purchaseStore.updateBySku(entitlement.productId, null)
                        }
                    }
                    refreshPurchases(true)
                }
                api.setPurchaseState(buildPurchaseState(res))
                updateRestoreState()
            }
        }
    }

    /**
     * Bridges the callback-based purchase-history query to a suspended coroutine;
     * queryPurchaseHistory creates one listener per query.
     */
    inner class PurchaseHistoryListener(
        continuation: CancellableContinuation<List<PurchaseHistoryRecord>>
    ) : PurchaseHistoryResponseListener {
        /**
         * Any later callbacks are ignored, so the continuation is resumed at most once.
         */
        private var responded = false
        /**
         * Held weakly: if the continuation has already been collected, the result is dropped and
         * nothing is resumed.
         */
        private val callbackRef: WeakReference<CancellableContinuation<List<PurchaseHistoryRecord>>> =
            WeakReference(continuation)

        override fun onPurchaseHistoryResponse(billingResult: BillingResult, history: List<PurchaseHistoryRecord>?) {
            if (responded) return
            responded = true

            when (billingResult.responseCode) {
                // After triggering a reconnect, control falls through and the query still fails
                // with BRException, so the caller has to retry.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    api.reconnectBilling()
                }
                BillingClient.BillingResponseCode.OK -> {
                    callbackRef.get()?.resume(history ?: emptyList())
                    return
                }
                // These two codes fail the query like the rest but are not logged.
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR -> Unit
                else -> {
                    BRException(billingResult).logError()
                }
            }
            callbackRef.get()?.resumeWithException(BRException(billingResult))
        }
    }

    /**
     * Queries synchronously each time it is read; INAPP purchases come first, then SUBS, and a
     * null list from either counts as empty.
     */
    val allPurchases: List<Purchase>
        get() {
            if (!billingClient.isReady) {
                return emptyList()
            }
            val inApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            val subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList
            return (inApp ?: emptyList()) + (subs ?: emptyList())
        }

    // Public Methods

    fun checkPurchasesFor(snapshot: DatabaseSnapshot): PurchaseFlags {
        // Evaluates a snapshot's purchases rather than the live database, with the extra evaluate
        // argument set to true, and publishes nothing.
        return buildPurchaseState(PurchaseEvaluator.evaluate(api, appCore, snapshot.purchases, true))
    }

    fun isVerificationPending(): Boolean = verificationPending

    /** Forgets the purchases last synced, so the next refresh syncs them again. */
    fun clearCache() {
        // If allPurchases is also empty, the two lists still compare equal, so refreshPurchases
        // will not sync unless forced.
        lastPurchases = Collections.emptyList()
    }

    fun restorePurchasesIfNeeded() {
        // The preference is only written when restorePurchasesSuspend returns true, so a run that
        // found nothing to restore is attempted again on the next call.
        if (appCore.preferences.getBoolean(PREF_KEY_RESTORED, false)) {
            return
        }
        appCore.launch {
            try {
                if (restorePurchasesSuspend()) {
                    appCore.preferences.edit { putBoolean(PREF_KEY_RESTORED, true) }
                }
            } catch (e: BRException) {
                // Only billing errors are caught here; any other exception from the restore
                // propagates to appCore's coroutine scope.
                e.printStackTrace()
            }
        }
    }

    fun refreshPurchases(force: Boolean = false) {
        LauncherShortcuts.assertOnMainThread()
        val purchases = allPurchases
        // List equality decides whether to sync: an unchanged set of purchases skips the sync
        // unless force is true, and the new list is recorded before the sync is launched.
        if (purchases != lastPurchases || force) {
            lastPurchases = purchases
            launchPurchaseSync(purchases)
        }
    }

    fun startPurchaseVerification() {
        // The counters are local to this call, so each new verification starts fresh at a 1000 ms
        // backoff.
        var backoff = 1000L
        var rejections = 0
        var failures = 0
        verificationPending = true
        refreshRequested = false
        updateRestoreState()
        // Cancelling the previous job keeps more than one retry loop from writing the same state.
        verificationJob?.cancel()
        verificationJob = appCore.launch {
            var verificationSuccessful = false
            // At most six attempts. With no rejections the waits are 1000, 2000, 4000, 8000, 16000
            // and 16000 ms, because each doubling is capped at 16000.
            for (attempt in 0 until 6) {
                try {
                    val attemptMessage = "refreshJwtAndAcknowledgePurchases (attempt #$attempt)"
                    withContext(Dispatchers.IO) {
                        refreshJwtAndAcknowledgePurchases()
                    }
                    verificationSuccessful = true
                    break
                } catch (e: PVException) {
                    val failureMessage = "Verification failed: $e"
                    failures++
                    if (e.isRejected()) {
                        // A rejection raises the next wait to at least 6000 ms; a rejection on the
                        // first attempt waits 6000 and then 12000. A second rejection ends the
                        // loop before any wait.
                        if (backoff < 6000L) {
                            backoff = 6000L
                        }
                        if (++rejections >= 2) {
                            break
                        }
                    }
                    setLastError(e)
                    // After the fourth failure, refreshRequested stays set, so updateRestoreState
                    // can report restoring while the retries go on.
                    if (failures >= 4) {
                        setRefreshRequested(true)
                        updateRestoreState()
                    }
                    if (e.requiresUserAction()) {
                        setBillingUnavailable(true)
                        setRefreshRequested(true)
                        updateRestoreState()
                        // Suspends the loop until the resolver reports a resolution; the flags are
                        // set around the wait so that listeners see billing as unavailable
                        // meanwhile.
                        appCore.purchaseResolver().awaitResolution()
                        setBillingUnavailable(false)
                        setRefreshRequested(false)
                        updateRestoreState()
                    } else {
                        e.logError()
                    }
                }
                delay(backoff)
                backoff = (backoff * 2.0).toLong().coerceAtMost(16000L)
            }
            val finishMessage = "finishing verification: verificationSuccessful=$verificationSuccessful"
            // When no attempt succeeds, refreshRequested is left set, so the last error can keep
            // the state blocked.
            setVerificationPending(false)
            if (verificationSuccessful) {
                setLastError(null)
            } else {
                setRefreshRequested(true)
            }
            updateRestoreState()
        }
    }

    fun updateRestoreState() {
        LauncherShortcuts.assertOnMainThread()
        // Blocked needs all three: the guard flag or a strict policy, a requested refresh, and a
        // recorded error. Any other combination clears lastError.
        val blocked = (FeatureFlags.isPurchaseGuardActive() || api.verificationPolicy().isStrict()) &&
            refreshRequested && lastError != null
        restoring = blocked
        if (!blocked) {
            lastError = null
        }
        api.onConfigUpdated()
    }

    /**
     * Suspends until PurchaseHistoryListener resumes with the records or with a BRException.
     */
    internal suspend fun queryPurchaseHistory(type: String): List<PurchaseHistoryRecord> =
        suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchaseHistoryAsync(type, PurchaseHistoryListener(continuation))
        }

    /**
     * The two types are queried one after the other; a failure in either one fails the whole call.
     */
    internal suspend fun getPurchaseHistory(): List<PurchaseHistoryRecord> {
        val inApp = queryPurchaseHistory(BillingClient.SkuType.INAPP)
        return inApp + queryPurchaseHistory(BillingClient.SkuType.SUBS)
    }

    internal suspend fun verifyPurchase(entitlement: PurchaseEntitlement) {
        // Must run on the main thread, which refreshJwtAndAcknowledgePurchases enforces by
        // switching to Dispatchers.Main.
        LauncherShortcuts.assertOnMainThread()
        check(!entitlement.isRemoved)
        if (entitlement.isRestored) {
            throw PVException(6, entitlement, RuntimeException("not cached"))
        }

        // Matches on the first SKU of each live purchase. An entitlement with no live purchase
        // fails with PVException.
        val purchase = allPurchases.firstOrNull { purchase ->
            purchase.skus.first() == entitlement.productId
        } ?: throw PVException(8, entitlement, null)

        // Pending purchases and purchases that are already acknowledged are left alone.
        if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            tryAcknowledgePurchase(purchase)
        }
    }

    internal suspend fun updateJwt(
        entitlement: PurchaseEntitlement,
        jwt: String?,
        clientData: ClientIdentity.Data
    ): Boolean {
        // Entitlements that are removed or not purchased must be filtered out by the caller, as
        // refreshJwtAndAcknowledgePurchases does.
        check(entitlement.isPurchased && !entitlement.isRemoved)
        try {
            val newJwt = JwtService.fetchJwt(
                appCore.getAppConfig(),
                appCore.getSettings(),
                entitlement,
                jwt,
                clientData
            )

            // Restored entitlements must still be present in the purchase history
            if (entitlement.isRestored && newJwt != null) {
                try {
                    val skuType = api.skuTypeFor(entitlement.productId)
                        ?: throw PVException(10, entitlement, null)
                    val history = queryPurchaseHistory(skuType)
                    // A restored entitlement whose product is no longer in the history fails here
                    // even though a JWT was issued. A billing error during this check is wrapped
                    // the same way.
                    if (history.none { it.skus.first() == entitlement.productId }) {
                        throw PVException(9, entitlement, null)
                    }
                } catch (e: BRException) {
                    throw PVException(9, entitlement, e)
                }
            }

            // The new JWT is written before the null check below, so a null result clears the
            // stored token.
            if (entitlement.jwt != newJwt) {
                purchaseStore.updateJwt(entitlement.purchaseToken, newJwt)
            }
            if (newJwt == null) {
                if (!entitlement.isRestored) {
                    throw PVException(3, entitlement, HttpException(401))
                }
                // A restored entitlement that gets no JWT is not an error: it is marked with bit
                // 0x10 and reported as not updated.
                purchaseStore.updateFlags(entitlement.purchaseToken, entitlement.flags or 0x10)
                return false
            }

            var newFlags = refreshPurchaseFlags(entitlement)
            if (entitlement.wasRejected) {
                // Clears bit 0x20, the bit the rejection catch below sets, once a JWT is issued
                // again.
                newFlags = newFlags and 0x20.inv()
            }
            if (newFlags != entitlement.flags) {
                purchaseStore.updateFlags(entitlement.purchaseToken, newFlags)
            }
            return true
        } catch (e: PVException) {
            // PVExceptions thrown inside this try, including the 401 above, pass through here too,
            // so a rejection also marks the entitlement with 0x20.
            if (e.isRejected()) {
                purchaseStore.updateFlags(entitlement.purchaseToken, entitlement.flags or 0x20)
            }
            throw e
        } catch (e: CancellationException) {
            // Cancellation is wrapped in PVException, so startPurchaseVerification's retry loop
            // sees it as a verification failure.
            throw PVException(11, entitlement, e)
        } catch (e: Exception) {
            e.logError()
            throw PVException(5, entitlement, e)
        }
    }

    suspend fun restorePurchasesSuspend(): Boolean {
        // History records and stored entitlements are matched by product id, not by purchase
        // token.
        val history = getPurchaseHistory()
        val storedPurchases = withContext(Dispatchers.IO, PurchasesQueryCoroutine(this))

        // Each history record whose product has no stored entitlement becomes a new entitlement
        // through transformHistory.
        val purchasesToConvert = history
            .filter { record ->
                !storedPurchases.any { purchase ->
                    record.skus.first() == purchase.productId
                }
            }
            .map { transformHistory(it) }

        val removedPurchases = storedPurchases.filter { it.isRemoved }

        // Returns false when there is nothing to convert or remove, so restorePurchasesIfNeeded
        // does not mark the restore as done.
        if (purchasesToConvert.isEmpty() && removedPurchases.isEmpty()) {
            return false
        }

        withContext(
            Dispatchers.IO,
            RestorePurchasesCoroutine(
                this,
                AtomicReference<List<PurchaseEntitlement>?>(purchasesToConvert),
                AtomicReference<List<PurchaseEntitlement>?>(removedPurchases)
            )
        )
        // Forces a sync so the billing client's live purchases are reconciled against the
        // entitlements just written.
        refreshPurchases(true)
        return true
    }

    internal suspend fun refreshJwtAndAcknowledgePurchases() {
        // The database reads and network calls below block, so this runs on Dispatchers.IO inside
        // startPurchaseVerification.
        LauncherShortcuts.assertNotOnMainThread()

        val entitlements = purchaseStore.entitlements
        // While the purchase guard is active, every attempt fails when any entitlement exists,
        // which drives the retry and restore-state logic in startPurchaseVerification.
        if (FeatureFlags.isPurchaseGuardActive() && entitlements.isNotEmpty()) {
            throw PVException(7, entitlements.first(), RuntimeException("This is a test."))
        }

        val candidates = entitlements.filter { entitlement ->
            entitlement.isPurchased && !entitlement.isRemoved && !entitlement.isInvalid
        }.toList()

        // Only entitlements that already hold a JWT are acknowledged here; restored ones are
        // excluded because verifyPurchase rejects them.
        val toAcknowledge = candidates.filter { entitlement ->
            !entitlement.isAcknowledged && entitlement.jwt != null && !entitlement.isRestored
        }

        val toRefreshJwt = candidates.filter { entitlement ->
            needsJwtRefresh(entitlement)
        }

        val message = "refreshJwtAndAcknowledgePurchases: toAcknowledge: $toAcknowledge, toRefreshJwt: $toRefreshJwt"

        if (toAcknowledge.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                for (entitlement in toAcknowledge) {
                    verifyPurchase(entitlement)
                }
            }
        }

        if (toRefreshJwt.isEmpty()) {
            return
        }

        val clientData = ClientIdentity.load(context, appCore.preferences)
        // Entitlements are refreshed one at a time, and the first exception ends the pass so that
        // startPurchaseVerification can retry it.
        for (entitlement in toRefreshJwt) {
            val updated = updateJwt(entitlement, entitlement.jwt, clientData)
            // An unacknowledged entitlement that just received a JWT goes on to
            // OpenQuickPurchaseFlowCoroutine on the main thread.
            if (!entitlement.isAcknowledged && updated) {
                withContext(Dispatchers.Main, OpenQuickPurchaseFlowCoroutine(entitlement, this, clientData))
            }
        }
    }

    internal suspend fun tryAcknowledgePurchase(purchase: Purchase) {
        val message = "tryAcknowledgePurchase: " + purchase.toLogString()
        // Same precondition that verifyPurchase checks before calling this.
        check(!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED)

        suspendCancellableCoroutine<Unit> { continuation ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // The coroutine stays suspended until AcknowledgeListener resumes the continuation.
            billingClient.acknowledgePurchase(params, AcknowledgeListener(continuation, this, purchase))
        }
    }

    // Private

    internal fun buildPurchaseState(result: PurchaseEvaluator.Result): PurchaseFlags {
        // The product types come from the verified entitlements only; candidates are used just for
        // the subscription check below.
        val skuTypes = result.verified.map { api.getProductType(it.productId) }
        val hasProIap = skuTypes.contains(ProductType.PRO_IAP) && !FeatureFlags.isPromoDisabled()
        val hasProSub = skuTypes.contains(ProductType.PRO_SUB) && !FeatureFlags.isSubDisabled()
        // Bit 0x40 is the auto-renewing bit that purchaseFlagsOf sets.
        val autoRenewing = result.verified.any { (it.flags and 0x40) == 64 }
        val hasRejected = result.rejected.isNotEmpty()
        val noSubscription = result.candidates.none { api.getProductType(it.productId) == ProductType.PRO_SUB }
        // True whenever no candidate is a PRO_SUB; otherwise the feature flag decides.
        val billingReady = noSubscription || FeatureFlags.isBillingReady()
        return PurchaseFlags(hasProIap, hasProSub, autoRenewing, hasRejected, billingReady)
    }

    private fun transformHistory(history: PurchaseHistoryRecord): PurchaseEntitlement {
        // Same argument order as the entries built in processPurchases, with an empty order id, a
        // null fifth argument and flags 15, which includes bits 1 and 2 that purchaseFlagsOf uses
        // for purchased and acknowledged.
        return PurchaseEntitlement(
            history.purchaseToken,
            history.skus.first(),
            history.purchaseTime,
            "",
            null,
            15
        )
    }

    fun getLastError(): PVException? = lastError
    fun isBillingUnavailable(): Boolean = billingUnavailable
    fun setBillingUnavailable(value: Boolean) { billingUnavailable = value }
    /**
     * Only updateRestoreState writes restoring.
     */
    fun isRestoring(): Boolean = restoring
    fun setLastError(error: PVException?) { lastError = error }
    fun setRefreshRequested(value: Boolean) { refreshRequested = value }
    fun setVerificationPending(value: Boolean) { verificationPending = value }

    // Reconciles the stored entitlements with the purchases reported by the billing client
    internal fun processPurchases(purchases: List<Purchase>): Boolean {
        val existing = purchaseStore.entitlements

        // Purchases and entitlements are paired by purchase token through matches, so a pair can
        // disagree on SKU, order id or time.
        val matchedPurchases = purchases.mapNotNull { purchase ->
            existing.firstOrNull { entitlement -> matches(purchase, entitlement) }
                ?.let { entitlement -> Pair(purchase, entitlement) }
        }

        val unknownPurchases = purchases.filter { purchase ->
            existing.none { entitlement -> matches(purchase, entitlement) }
        }

        // Stored entitlements whose token the billing client no longer reports.
        val removedPurchases = existing.filter { entitlement ->
            purchases.none { purchase -> matches(purchase, entitlement) }
        }

        var updated: Boolean

        if (unknownPurchases.isNotEmpty()) {
            val entries = unknownPurchases.map { purchase ->
                PurchaseEntitlement(
                    purchase.purchaseToken,
                    purchase.skus.first(),
                    purchase.purchaseTime,
                    purchase.orderId,
                    null,
                    purchaseFlagsOf(purchase)
                )
            }

            try {
                purchaseStore.insertAll(entries)
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }
            // Counted as an update even when the insert failed and was only reported.
            updated = true
        } else {
            updated = false
        }

        for (entitlement in removedPurchases) {
            // A restored entitlement that is missing from the live list still counts as an update
            // while it is purchased, not removed and valid; otherwise it is skipped. Non-restored
            // ones are marked with bit 0x8.
            if (entitlement.isRestored) {
                if (!entitlement.isPurchased || entitlement.isRemoved || entitlement.isInvalid) {
                    continue
                }
            } else {
                try {
                    purchaseStore.updateFlags(entitlement.purchaseToken, entitlement.flags or 0x8)
                } catch (e: Exception) {
                    ErrorReporter.logException(e)
                }
            }
            updated = true
        }

        for ((purchase, entitlement) in matchedPurchases) {
            if (purchase.skus.first() != entitlement.productId) {
                IllegalStateException("sku changed from: " + purchase.skus.first() + " to " + entitlement.productId)
                    .logError()
                try {
                    purchaseStore.updateSku(purchase.purchaseToken, purchase.skus.first())
                } catch (e: Exception) {
                    ErrorReporter.logException(e)
                }
                updated = true
            }
            if (purchase.orderId != entitlement.orderId) {
                try {
                    purchaseStore.updateOrderId(purchase.purchaseToken, purchase.orderId)
                } catch (e: Exception) {
                }
            }
            if (purchase.purchaseTime != entitlement.purchaseTime) {
                try {
                    purchaseStore.updatePurchaseDate(purchase.purchaseToken, purchase.purchaseTime)
                } catch (e: Exception) {
                    ErrorReporter.logException(e)
                }
            }

            val oldFlags = entitlement.flags
            // Only bits 0x04 and 0x80 survive; the rest comes from the billing client's purchase
            val newFlags = oldFlags and 0x84 or purchaseFlagsOf(purchase)
            if (newFlags != oldFlags) {
                val message = "Flags changed: " + entitlement.flags + " > " + newFlags
                var stored = false
                try {
                    purchaseStore.updateFlags(purchase.purchaseToken, newFlags)
                    stored = true
                } catch (e: Exception) {
                }
                // Fires only when the auto-renew bit goes from set to clear and the write
                // succeeded. In the 0x347 example both events are logged, because 0x100 was set.
                if (stored && (newFlags and 0x40) != 64 && (oldFlags and 0x40) == 64) {
                    if ((oldFlags and 0x100) == 256) {
                        appCore.eventLogger.logEvent("pro_sub_cancelled_free_trial")
                    }
                    appCore.eventLogger.logEvent("pro_sub_cancelled")
                }
                updated = true
            }

            // An entitlement still due for a JWT refresh marks the result as updated, so the
            // caller has work to do.
            if ((newFlags and 1) == 1 && (newFlags and 0x10) != 16 && needsJwtRefresh(entitlement)) {
                updated = true
            }

            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    if (!purchase.isAcknowledged) {
                        updated = true
                    }
                }
                Purchase.PurchaseState.PENDING -> {
                    if (entitlement.jwt != null) {
                        try {
                            // A purchase that has gone back to pending loses its stored JWT.
                            purchaseStore.updateJwt(purchase.purchaseToken, null)
                            updated = true
                        } catch (e: Exception) {
                            ErrorReporter.logException(e)
                        }
                    }
                }
                else -> {
                    SwitchCaseException(purchase.purchaseState).logError()
                }
            }
        }

        // While the guard is active the result always reports an update.
        if (FeatureFlags.isPurchaseGuardActive()) {
            return true
        }
        return updated
    }

    private fun launchPurchaseSync(purchases: List<Purchase>) {
        LauncherShortcuts.assertOnMainThread()
        // The sync runs as CompareVerifyCoroutine in appCore's scope, with the purchase list just
        // recorded as lastPurchases.
        appCore.launch(block = CompareVerifyCoroutine(this, purchases))
    }

    // Updates the analytics (0x200) and free trial (0x100) bits of an entitlement
    private fun refreshPurchaseFlags(p: PurchaseEntitlement): Int {
        var flags = p.flags

        // Nothing is left to do once 0x200 is set and 0x100 is clear. Example: 0x341 with a paid
        // subscription logs the paid events and becomes 0x241, and the next call returns here.
        if ((flags and 512) == 512 && (flags and 256) != 256) {
            return flags
        }

        val analytics = appCore.eventLogger

        if (api.getProductType(p.productId) == ProductType.PRO_IAP) {
            // Analytics for a one-time purchase are logged only while it is active, but 0x200 is
            // set either way, so they are logged at most once.
            if (p.isActive) {
                analytics.logEvent("pro_unlocked")
                analytics.logEvent("pro_paid")
                analytics.logEvent("pro_iap_paid")
            }
            flags = flags or 512
        } else if ((flags and 64) == 64) {
            val info = try {
                api.verifyPurchaseInfo(
                    appCore.getAppConfig(),
                    appCore.getSettings(),
                    p
                )
            } catch (e: PVException) {
                e.logError()
                // A failed lookup leaves the flags unchanged, so the next call tries again.
                null
            }

            if (info != null) {
                val wasFreeTrial = (flags and 256) == 256
                val isFreeTrial = info.isFreeTrial()
                val isYearly = api.getBillingPeriod(p.productId) == BillingPeriod.YEARLY
                // The first time a subscription passes here, it is logged as started or paid and
                // marked 0x200. Later calls only log a payment when a free trial turns paid.
                if ((flags and 512) != 512) {
                    if (p.isActive) {
                        if (isFreeTrial) {
                            analytics.logEvent("pro_sub_started_free_trial")
                            analytics.logEvent("pro_unlocked")
                        } else {
                            analytics.logEvent("pro_sub_paid")
                            if (isYearly) {
                                analytics.logEvent("pro_sub_yearly_paid")
                            }
                            analytics.logEvent("pro_paid")
                            analytics.logEvent("pro_unlocked")
                        }
                    }
                    flags = flags or 512
                } else if (wasFreeTrial && !isFreeTrial) {
                    analytics.logEvent("pro_sub_paid")
                    if (isYearly) {
                        analytics.logEvent("pro_sub_yearly_paid")
                    }
                    analytics.logEvent("pro_paid")
                }
                flags = if (isFreeTrial) (flags or 256) else (flags and 256.inv())
            }
        }
        return flags
    }

    private fun purchaseFlagsOf(purchase: Purchase): Int {
        // Examples: purchased and acknowledged but not renewing gives 3; pending and auto-renewing
        // gives 64.
        var state = 1
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            state = 0
        }
        if (purchase.isAcknowledged) {
            state = state or 2
        }
        return if (purchase.isAutoRenewing) state or 64 else state
    }

    private fun needsJwtRefresh(entity: PurchaseEntitlement): Boolean {
        // Checks run in order: ineligible entitlements never refresh; restored ones refresh until
        // rejected; a missing, unparsable or incomplete token always refreshes.
        if (entity.isInvalid || entity.isRemoved || !entity.isPurchased) {
            return false
        }
        if (entity.isRestored && !entity.wasRejected) {
            return true
        }
        val token = entity.jwt ?: return true
        val jwt = try {
            JWT(token)
        } catch (e: Exception) {
            e.logError()
            return true
        }
        val expiresAt = jwt.expiresAt ?: return true
        val exp = expiresAt.time
        val issuedAt = jwt.issuedAt ?: return true
        val iat = issuedAt.time
        val now = System.currentTimeMillis()
        // A token whose issue time is in the future, or which has expired, falls outside the
        // window and is refreshed, even if it was rejected.
        if (iat <= now && now <= exp) {
            if (entity.wasRejected) {
                return false
            }
            // Refresh once 80% of the token's lifetime has passed
            val threshold = (exp - (exp - iat) * (1.0 - 0.8)).toLong()
            val message = "token will be refreshed after " + Date(threshold)
            return now > threshold
        }
        return true
    }

    private fun matches(purchase: Purchase, entitlement: PurchaseEntitlement): Boolean {
        // Identity is the purchase token alone; SKU and order id are compared separately in
        // processPurchases.
        return purchase.purchaseToken == entitlement.purchaseToken
    }

    companion object {
        /**
         * Key of the preference that restorePurchasesIfNeeded sets once a restore has done some
         * work.
         */
        private const val PREF_KEY_RESTORED = "dralalio.launcher.key.BPixDkGG9H"
    }
}
