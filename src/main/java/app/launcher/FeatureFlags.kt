package app.launcher

/**
 * The build's feature switches. Developer and test switches are off in this build; the
 * launcher's own features are on. `ENABLE_ALL_FEATURES` stays false: pro features are granted
 * only through a verified purchase.
 */
object FeatureFlags {
    const val ENABLE_ALL_FEATURES = false

    // Features of the launcher
    const val favoritesEnabled = true
    const val isWeatherEnabled = true
    const val isBatchingEnabled = true
    const val isTapActionEnabled = true
    const val inlineMessageImages = true
    const val isOnboardingEnabled = true
    fun isBatchingNotificationsEnabled() = true
    fun isCustomIconEnabled() = true
    fun isMessageImageEnabled() = true

    object notificationDots {
        const val isEnabled = true
    }

    // Developer and test switches
    const val isEnabled = false
    const val isForced = false
    const val isFixedTime = false
    const val isCacheDisabled = false
    const val isClearableHidden = false
    const val isDebugWeatherEnabled = false
    const val useShortWindow = false
    fun isDebugMode() = false
    fun isTestMode() = false
    fun skipBootCheck() = false
    fun forceMigration() = false
    fun reloadAllIcons() = false
    fun showPurchaseOnBoot() = false
    fun useFixedTimestamp() = false
    fun isDefaultFlags() = false
    fun isBundleFree() = false
    fun isDismissibleOverride() = false
    fun isFabCustomizable() = false
    fun isLeisureEnabled() = false
    fun isCreditsEnabled() = false
    fun isRateFallback() = false
    fun isPurchaseGuardActive() = false
    fun isQuickPurchaseEnabled() = false
    fun isPromoDisabled() = false
    fun isSubDisabled() = false
    fun isBillingReady() = false
    fun isResubscribeEnabled() = false
    fun isSubPlanOnlyEnabled() = false
    fun isMonthlySubEnabled() = false
    fun isNewProLockedBackgroundEnabled() = false

    object favoritesLayout {
        fun isFullHeightEnabled() = false
    }

    object offers {
        fun isWelcomeTestWindow() = false
        fun isSpecialTestWindow() = false
    }

    object tablet {
        const val isEnabled = false
    }
}
