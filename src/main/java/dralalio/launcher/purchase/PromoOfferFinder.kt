package dralalio.launcher.purchase

import android.content.Context
import androidx.core.content.edit
import app.launcher.FeatureFlags
import app.TextResolver
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.savesystem.AppEnvironment

/**
 * Computes which [PromotionOffer] is currently eligible for display.
 *
 * Two kinds of offers exist:
 * - Welcome offer — runs from the first start for a remotely configured time span
 * (one day by default).
 * - Special offer — a promo window described by remote config.
 *
 * Offers are gated by the user's current purchase state, and an offer is hidden when
 * none of its SKUs differs from the current promo SKUs.
 */
class PromoOfferFinder(
    private val appContainer: CoreComponent,
    private val offerCatalog: PurchaseStateStore,
) {
    private val context: Context = appContainer.context

    // ---- Offer builders ----

    /**
     * Build the welcome offer that starts at the first launch.
     * Returns null if the offer is disabled, expired, or not available to the user.
     */
    private fun buildWelcomeOffer(now: Long): PromotionOffer? {
        val window: LongRange = if (FeatureFlags.offers.isWelcomeTestWindow()) {
            // The window starts now while the flag is on.
            val start = now
            val end = start + 86_400_000L
            LongRange(start, end)
        } else {
            // Once the welcome window has passed, this stored flag ends all later checks without
            // reading remote config.
            if (appContainer.preferences.getBoolean("dralalio.launcher.key.WELCOME_OFFER_OVER", false)) return null

            val enabled = remoteConfig.getBoolean("welcome_offer_enabled") == true
            if (!enabled) return null

            // With no stored first start time, the window starts at epoch 0. It has therefore
            // already passed, and the offer gets marked over.
            val firstStartEpoch = appContainer.preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", 0)
            val timeSpan =
                remoteConfig.getLong("welcome_offer_time_span")
                    ?: 86_400_000L
            // For example, a first start of 1_000_000 with the default span of 86_400_000 gives
            // the window 1_000_000..87_400_000, with both ends inclusive.
            val range = LongRange(firstStartEpoch, firstStartEpoch + timeSpan)
            // Being outside the window in either direction marks the welcome offer over for good,
            // since the flag is persisted.
            if (now !in range) {
                appContainer.preferences.edit {
                    putBoolean("dralalio.launcher.key.WELCOME_OFFER_OVER", true)
                }
                return null
            }

            val state = offerCatalog.getPurchaseFlags()
            // Only users with free access get the welcome offer. The test window skips this check
            // and all the checks above.
            if (!state.freeAccess) return null
            range
        }

        val promo = PurchaseOffers(
            null,
            remoteConfig.getString("welcome_offer_sku_sub_yearly")
                ?: "8.sub.pro.yearly",
            null,
        )
        return PromotionOffer(
            context = context,
            dateRange = window,
            skus = promo,
            infoTextId = R.string.offer_welcome_2days_info,
            highlighted = true,
        )
    }

    /**
     * Build the special promo from remote config.
     * Returns null outside its window, without SKUs, or for an unsupported trial length or offer type.
     */
    private fun buildSpecialOffer(now: Long): PromotionOffer? {
        val window = buildTimeWindow(now)
        if (now !in window) return null

        val monthlySku = remoteConfig.getString("special_offer_sku_sub_monthly")
        val yearlySku = remoteConfig.getString("special_offer_sku_sub_yearly")
        val lifetimeIap = remoteConfig.getString("special_offer_iap_lifetime")
        if (monthlySku == null && yearlySku == null && lifetimeIap == null) return null

        val offerType = remoteConfig.getLong("special_offer_type") ?: 0L
        // The longest free trial among the configured SKUs picks the label. If no SKU reports a
        // trial, there is no offer.
        val freeTrial = listOfNotNull(monthlySku, yearlySku, lifetimeIap)
            .mapNotNull { offerCatalog.getFreeTrialDays(it) }
            .maxOrNull() ?: return null

        // Only offer type 0 is shown.
        if (offerType != 0L) return null

        val numId = when (freeTrial) {
            14 -> R.string.free_trial_2_weeks
            30 -> R.string.free_trial_1_month
            // Both 60 and 61 days are shown as two months.
            60, 61 -> R.string.free_trial_2_months
            else -> return null
        }
        val defaultMessage =
            TextResolver.buildLabel(
                context,
                R.string.special_offer_label,
                R.string.special_offer_free_trial_label,
                numId,
            )

        val promo = PurchaseOffers(monthlySku, yearlySku, lifetimeIap)
        return PromotionOffer(
            context = context,
            dateRange = window,
            skus = promo,
            extraMessage = defaultMessage,
            highlighted = true,
        )
    }

    /**
     * Resolve the special offer's date window from remote config,
     * or a five-second window starting now while the flag is on.
     */
    private fun buildTimeWindow(now: Long): LongRange {
        return if (FeatureFlags.offers.isSpecialTestWindow()) {
            // Both ends are inclusive, so the window is 5_001 milliseconds long.
            LongRange(now, now + 5_000L)
        } else {
            // A missing start or end falls back to 0. With both missing, the window is 0..0, which
            // no current time falls in.
            val start = remoteConfig.getLong("special_offer_start_date") ?: 0L
            val end = remoteConfig.getLong("special_offer_end_date") ?: 0L
            LongRange(start, end)
        }
    }

    // ---- Active offer ----

    /**
     * Compute which offer (if any) should be visible right now.
     * Returns null when the user has no viable offer.
     */
    fun findActiveOffer(): PromotionOffer? {
        val state = offerCatalog.getPurchaseFlags()
        if (!state.visible) return null

        val now = System.currentTimeMillis()
        // Only one offer is shown at a time; the special offer takes priority over the welcome offer.
        val promo = buildSpecialOffer(now) ?: buildWelcomeOffer(now) ?: return null

        // Both builders set highlighted, so users without free access never see an offer.
        if (promo.highlighted && !state.freeAccess) return null

        // At least one of the offer's SKUs must differ from the current promo SKUs.
        val promoSkus = offerCatalog.promoSkus
        val offerSkus = promo.skus
        // A null SKU never counts as differing, so an offer whose set SKUs all match the promo
        // SKUs is hidden.
        val elig = (offerSkus.first != null && offerSkus.first != promoSkus.first) ||
            (offerSkus.second != null && offerSkus.second != promoSkus.second) ||
            (offerSkus.third != null && offerSkus.third != promoSkus.third)

        return promo.takeIf { elig }
    }

    /**
     * This is declared after the methods but assigned during construction, before any of them can
     * run.
     */
    private val remoteConfig: AppEnvironment = appContainer.saveManager

    companion object
}
