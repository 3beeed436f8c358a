/*
 * Builds the top-level settings screen. Its title carries a pro badge until a purchase is
 * recorded. Rows appear in this order: the features and look sections, an optional yearly usage
 * row, a pro purchase row, a help link, then the community and advanced sections. buildPreference
 * assembles the group and registers it with its parent. createDescriptor produces the root
 * SettingsScreen for a given view-model provider and pending move.
 */
package app.launcher

import app.launcher.SettingsScreen.PendingMove

import app.launcher.R.drawable
import app.launcher.R.string
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.settings.SettingsViewModelProvider
import dralalio.launcher.util.LinkOpener

class SettingsRootScreen(
        appCore: LauncherComponent
) : BasePreference(appCore, "KEY_SCREEN_ROOT") {

    /**
     * The four child sections are created once, together with the screen, and reused on every
     * buildPreference call.
     */
    private val featuresScreen: FeaturesScreen = FeaturesScreen(appCore)
    private val displaySection: LookSettingsScreen = LookSettingsScreen(appCore)
    private val aboutSection: CommunityPreferenceScreen = CommunityPreferenceScreen(appCore)
    private val advancedSection: AdvancedPreferenceScreen = AdvancedPreferenceScreen(appCore)

    /**
     * Lists the same four sections in build order. The usage, pro and help rows added in
     * buildPreference are not among these children.
     */
    override val children: List<BasePreference> =
            listOf(featuresScreen, displaySection, aboutSection, advancedSection)

    /**
     * The visible title is set on the builder in buildPreference instead.
     */
    override val title: String?
        get() = null

    override fun buildPreference(parent: PreferenceGroupBuilder): ChildInfo {
        val screen = PreferenceGroupBuilder(parent, key).apply {
            val fullSettingsTitle = context.getString(string.settings)
            // Purchased users get the plain settings string, and everyone else gets it passed
            // through withProBadge together with raw resource ids.
            val title = if (appCore.purchaseModel.getState().isPurchased) {
                fullSettingsTitle
            } else {
                context.withProBadge(2131820710, badgeRes = 2131820815, textTitle = fullSettingsTitle)
            }
            setTitle(title)
            isCommitEnabled = false

            // Each section builds into this builder, so the order of these calls, mixed with the
            // rows added below, decides the row order.
            featuresScreen.buildPreference(this)
            displaySection.buildPreference(this)
            // Yearly stats are only offered to users who started before the end of 2020
            if (
                preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis()) <
                            1609459199000L &&
                        remoteConfig["show_yearly_usage_stats"] != false
            ) {
                // When no first-start time is stored, the current time is compared instead. A
                // missing remote flag still shows the row, because only an explicit false hides
                // it.
                val usageStatsPref = Preference(
                        "KEY_USAGE_STATS"
                ).apply {
                    setTitle(context.getString(string.your_usage_2020, 2020))
                    setIconRes(drawable.usage_stats)
                    setClickListener(
                            RowClickListener { _, _ ->
                                val usageDialogFactory = UsageDialogFactory(appCore)
                                usageDialogFactory.showUsageStatsDialog()
                                false
                            }
                    )
                }
                onPreferenceAdded(usageStatsPref)
            }
            val niagaraProPref = Preference("KEY_NIAGARA_PRO")
            // The button is fetched once per build, so the row's title, subtitle and action
            // reflect the purchase state at that moment.
            val promoButton =
                    appCore.purchaseManager.getPurchaseButton(true, PurchaseEntryPoint.SETTINGS)
            niagaraProPref.apply {
                setTitle(promoButton.title)
                setSubtitle(promoButton.subtitle)
                setIconRes(drawable.ic_big_star)
                setClickListener(ProPurchaseClickListener(promoButton))
            }
            onPreferenceAdded(niagaraProPref)
            onPreferenceAdded(
                    Preference("KEY_HELP").apply {
                        setTitleRes(string.help)
                        setIconRes(drawable.ic_help)
                        // Logs the help event before opening the page in a custom tab.
                        setClickListener { _, _ ->
                            appCore.eventLogger.logEvent("pref_help")
                            LinkOpener.openCustomTab(context, "https://help.homescreen.example")
                            false
                        }
                    }
            )

            // These two sections always come after the rows added directly on this builder.
            aboutSection.buildPreference(this)
            advancedSection.buildPreference(this)
        }.build()
        // The built group is registered with the parent and also returned as this preference's
        // ChildInfo.
        parent.onPreferenceAdded(screen)
        return screen
    }

    /**
     * Passes the provider and pending move through unchanged and marks the descriptor as the root
     * screen.
     */
    override fun createDescriptor(
            settingsViewModelProvider: SettingsViewModelProvider,
            pendingScroll: PendingMove
    ) =
            SettingsScreen(
                    settingsViewModelProvider,
                    pendingScroll,
                    isRoot = true
            )

    /**
     * Adapts a purchase button to a row click by forwarding the row's click, with the clicked
     * view, to the button's own action.
     */
    internal class ProPurchaseClickListener(val promo: PurchaseStateStore.PurchaseButton) : RowClickListener {
        override fun onItemClick(item: Preference, event: ClickEvent): Boolean {
            promo.action.onClick(event.view)
            return false
        }
    }

    companion object
}
