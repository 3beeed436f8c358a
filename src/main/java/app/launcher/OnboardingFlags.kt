/*
 * Tracks which launcher onboarding cards are finished as bits of one Long, keeps that mask in
 * preferences and builds the row shown for each card. Each Choice maps to one power-of-two bit in
 * flagEntries, and a set bit means the card is done and hidden. setFlag is the single write path:
 * it changes the mask, saves it and asks dialogs to refresh the matching step. The calendar and
 * weather cards also need a lifetime purchase, so purchase-state changes refresh those two steps.
 * Clicking a row usually sets its own bit, and the bundle row can clear others to show them again.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.SelectionModel
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.SwitchCaseException
import app.launcher.ActionRow.ItemHost
import app.launcher.Choice.*

class OnboardingFlags(
    private val appCore: CoreComponent,
    private val purchaseManager: PurchaseStateStore,
) : ShortcutResolver, PurchaseStateStore.PurchaseStateListener {
    private val prefs = appCore.preferences
    private val dialogs = appCore.analytics

    // When default flags are forced, the stored mask is ignored; 952 sets bits 8, 16, 32, 128, 256
    // and 512, leaving only calendar (1), promotion (4), bundle (64) and weather (1024)
    // unfinished.
    private var flags = if (FeatureFlags.isDefaultFlags()) 952L else prefs.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 952L)

    // findStep and flagOf search this list in opposite directions and throw SwitchCaseException
    // when nothing matches, so every card needs an entry here.
    private val flagEntries = mutableListOf(
        1L to PRO_ONBOARDING_CALENDAR,
        4L to PRO_PROMOTION,
        8L to HIDE_APPS_ONBOARDING,
        16L to NOTIFICATION_ONBOARDING,
        32L to LEFT_ALPHABET_ONBOARDING,
        64L to ONBOARDING_BUNDLE,
        128L to SEARCH_GESTURE_CHANGED,
        256L to FAMILIARIZE_ONBOARDING,
        512L to SETTINGS_ONBOARDING,
        1024L to PRO_ONBOARDING_WEATHER,
    )

    // Steps are refreshed before the purchase listener is registered, so onPurchaseStateChanged
    // can later re-evaluate the paid cards.
    init {
        observeFlagChanges()
        purchaseManager.addPurchaseStateListener(this, true)
    }

    private fun observeFlagChanges() {
        purchaseManager.getPurchaseFlags().lifetime

        // 1016 のステップがすべて完了済みなら何もしない
        if (flags and 1016L == 1016L) {
            return
        }

        // Every bit of 1016 (8 through 512) has an entry in flagEntries, so findStep does not
        // throw here.
        1016L.forEachSetBit { flag ->
            dialogs.refresh(findStep(flag), this)
        }
    }

    /** 初期状態のオンボーディングフラグをセットする */
    fun onInitialState(launcher: LauncherComponent) {
        // While the home search key is still false, bit 128 is set so the search-gesture card
        // stays hidden; otherwise it is cleared.
        val wasOnboarded = prefs.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)
        setFlag(128L, !wasOnboarded)

        // The hide-apps card counts as done while a purchase is in progress, and the left-alphabet
        // card is always reset so it shows.
        setFlag(8L, launcher.purchaseManager.isPurchaseInProgress())
        setFlag(32L, false)

        // These four steps start as done; the bundle row can later clear 16, 256 and 512 again.
        addFlag(64L)
        addFlag(16L)
        addFlag(512L)
        addFlag(256L)
    }

    override fun matches(choice: Choice): Boolean {
        val bit = flagOf(choice)
        return shouldShow(bit)
    }

    // Only single bits listed in flagEntries resolve; a combined mask such as 1025 throws.
    fun findStep(flag: Long) = flagEntries.firstOrNull { it.first == flag }?.second ?: throw SwitchCaseException(flag.toString())

    // setFlag already writes this key on every change.
    fun saveFlags() {
        prefs.edit().putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags).apply()
    }

    // PRO_ONBOARDING_CALENDAR と PRO_ONBOARDING_WEATHER (1025) は購入済みの場合のみ表示する
    fun shouldShow(flag: Long) = flags and flag != flag && (flag and 1025L == 0L || purchaseManager.getPurchaseFlags().lifetime)

    // Throws for a Choice with no bit, so matches fails loudly rather than hiding an unknown card.
    fun flagOf(choice: Choice): Long = flagEntries.firstOrNull { it.second == choice }?.first ?: throw SwitchCaseException(choice)

    /** The onboarding card of [flag] is done and hides. */
    fun hideAfter(flag: Long) = addFlag(flag)

    fun addFlag(flag: Long) {
        setFlag(flag, true)
    }

    private fun setFlag(flag: Long, shouldAdd: Boolean) {
        // Returning when the bit already has the wanted state skips a preference write and a
        // refresh that would change nothing.
        val action = flags and flag == flag
        if (action == shouldAdd) return

        if (shouldAdd) {
            flags = flags or flag
        } else {
            flags = flags and flag.inv()
        }

        // apply() saves asynchronously, but the in-memory mask is already updated, so shouldShow
        // sees the change at once.
        prefs.edit().putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags).apply()

        // Combined or unlisted masks have no step, so their refresh is skipped while the mask is
        // still saved.
        try {
            dialogs.refresh(findStep(flag), this)
        } catch (e: SwitchCaseException) {
            // ステップに対応しないフラグは無視する
        }
    }

    // Marks the weather step done, hiding its card, only when the purchase flags report enabled.
    fun enableWeatherIfPro(launcher: LauncherComponent) {
        if (launcher.purchaseManager.getPurchaseFlags().enabled) {
            addFlag(1024L)
        }
    }

    // The argument is not read; shouldShow queries purchaseManager itself, so the calendar (1) and
    // weather (1024) steps only need a refresh.
    override fun onPurchaseStateChanged(purchaseFlags: PurchaseFlags) {
        1025L.forEachSetBit { flag ->
            val dialog = findStep(flag)
            dialogs.refresh(dialog, this)
        }
    }

    // Builds the row for a card; clicks on most rows call addFlag with their own bit, so the card
    // hides after use.
    override fun resolve(choice: Choice, item: ItemHost) = when (choice) {
        PRO_ONBOARDING_CALENDAR -> ActionRow(
            host = item,
            titleRes = R.string.pro_onboarding_calendar_title,
            labelRes = R.string.pro_onboarding_calendar_desc,
            iconRes = R.drawable.ic_calendar,
            onClick = { row, _ -> row.core.controller2.showCalendarAgenda(null) },
        )

        PRO_ONBOARDING_WEATHER -> ActionRow(
            host = item,
            titleRes = R.string.pro_onboarding_weather_title,
            labelRes = R.string.open_bundle_desc,
            iconRes = R.drawable.ic_weather,
            onClick = { row, _ -> row.core.navigator.showLanguageDialog() },
        )

        HIDE_APPS_ONBOARDING -> ActionRow(
            host = item,
            titleRes = R.string.hide_apps_onboarding_title,
            labelRes = R.string.hide_apps_onboarding_desc,
            iconRes = R.drawable.ic_hide,
            onClick = HideAppsAction(item),
        )

        NOTIFICATION_ONBOARDING -> ActionRow(
            host = item,
            titleRes = R.string.notification_onboarding_title,
            labelRes = R.string.notification_onboarding_desc,
            iconRes = R.drawable.ic_notifications,
            onClick = NotificationAction(item),
        )

        LEFT_ALPHABET_ONBOARDING -> ActionRow(
            host = item,
            titleRes = R.string.left_alphabet_onboarding_title,
            labelRes = R.string.left_alphabet_onboarding_desc,
            iconRes = R.drawable.ic_baseline_text_fields,
            onClick = { _, _ ->
                appCore.dialogManager.showDialog(SelectionModel { model, host -> AlphabetOnboardingDialog(host, model) })
                addFlag(32L)
            },
        )

        ONBOARDING_BUNDLE -> ActionRow(
            host = item,
            titleRes = R.string.open_bundle_title,
            labelRes = R.string.open_bundle_desc,
            iconRes = R.drawable.ic_notebook,
            onClick = { _, _ ->
                // クリックした段階で読んだものとさせる
                addFlag(64L)
                appCore.eventLogger.logEvent("onboarding_open_bundle")

                val restored = if (FeatureFlags.isBundleFree()) {
                    // 824 covers bits 8, 16, 32, 256 and 512.
                    824L
                } else {
                    // Without a saved mask, 56 restores hide apps (8), notifications (16) and left
                    // alphabet (32).
                    appCore.saveManager.getLong("onboarding_bundle_flags") ?: 56L
                }
                824L.forEachSetBit { flag ->
                    if (restored and flag == flag) {
                        // Each bit present in both 824 and the restored mask is cleared, so that
                        // card shows again; bit 128 is outside 824 and is never restored here.
                        setFlag(flag, false)
                    }
                }
            },
        )

        SEARCH_GESTURE_CHANGED -> ActionRow(
            host = item,
            titleRes = R.string.search_gesture_changed,
            labelRes = R.string.swipe_up_desc,
            iconRes = R.drawable.ic_keyboard_arrow_up_btn,
            onClick = { _, _ -> addFlag(128L) },
        )

        FAMILIARIZE_ONBOARDING -> ActionRow(
            host = item,
            titleRes = R.string.familiarize_onboarding_title,
            labelRes = R.string.familiarize_onboarding_desc,
            iconRes = R.drawable.ic_baseline_search_24,
            onClick = { _, _ -> addFlag(256L) },
        )

        SETTINGS_ONBOARDING -> ActionRow(
            host = item,
            titleRes = R.string.action_settings,
            labelRes = R.string.swipe_up_desc,
            iconRes = R.drawable.ic_settings,
            onClick = { _, _ ->
                appCore.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
                addFlag(512L)
            },
        )
        else -> throw SwitchCaseException(choice)
    }

    // Clicking does not set bit 16; the card stays until something else marks the notification
    // step done.
    private class NotificationAction(private val item: ItemHost) : (ActionRow, View) -> Unit {
        override fun invoke(row: ActionRow, view: View) {
            tryOpenNotificationSettings()
        }

        private fun tryOpenNotificationSettings() = with(item.core.notificationController) {
            // The onboarding action runs only when the notification listener is not yet available.
            if (!isListenerAvailable()) {
                runOnboardingAction()
            }
        }
    }

    // Like NotificationAction, clicking leaves bit 8 untouched and only starts the hide-apps
    // prompt.
    private class HideAppsAction(private val item: ItemHost) : (ActionRow, View) -> Unit {
        override fun invoke(row: ActionRow, view: View) {
            tryRequestHideApps()
        }

        private fun tryRequestHideApps() = with(item.core) {
            BlacklistCategory.hideAppsWithPrompt(this)
        }
    }
}
