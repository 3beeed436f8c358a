/*
 * Builds the community settings subscreen: a nested, non-searchable screen of link, share, rate,
 * contact, credits and press-kit items. Each item opens an external target and then logs its own
 * click name. buildPreference creates a child builder under the caller's builder and adds the
 * items in a fixed order. It then builds the screen, attaches it to the parent and returns it.
 * Some items appear only when a remote flag is not explicitly false or a feature flag is on, so
 * the set of items is fixed each time the screen is built.
 */
package app.launcher

import app.launcher.PreferenceAdapter.ItemClickEvent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.savesystem.getStringList
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ShareHelper

/**
 * The key passed to the base class is the `key` that the child builder below reuses.
 */
class CommunityPreferenceScreen(component: LauncherComponent) :
    app.launcher.BasePreferenceScreen(component, "KEY_SCREEN_COMMUNITY") {
    override fun buildPreference(
        builder: app.launcher.PreferenceScreen.PreferenceScreenBuilder
    ): app.launcher.PreferenceScreen {
        // The child builder is created from the caller's builder and this screen's key, so the
        // items added below go into it and not directly into the parent.
        val preference = app.launcher.PreferenceScreen.PreferenceScreenBuilder(
            builder, key
        )

        preference.setTitle(R.string.prefs_screen_community)
        preference.icon = R.drawable.ic_bubble_outline_24dp
        preference.setSearchable(false)

        // A missing remote value counts as enabled; only an explicit false hides the item.
        if (remoteConfig.getBoolean("show_discord_community") != false) {
            val prefDiscord = PreferenceItem(KEY_DISCORD)
            prefDiscord.setTitle(R.string.community_discord_title)
            prefDiscord.setSummary(R.string.community_discord_summary)
            prefDiscord.setIcon(R.drawable.ic_discord_24dp)
            // Opens a URL held in a string resource and passes the clicked view along. It then
            // logs the click. Every listener in this screen logs a distinct event name after its
            // action and returns false.
            prefDiscord.setOnClickListener { _: PreferenceItem, clickEvent: ItemClickEvent ->
                LinkOpener.openUrlFromResource(
                    context,
                    R.string.url_help_discord,
                    clickEvent.view
                )
                appCore.preferences.logItemClick("pref_discord")
                false
            }
            preference.addPreference(prefDiscord)
        }

        val prefTwitter = PreferenceItem(KEY_TWITTER)
        prefTwitter.setTitle(R.string.community_twitter_title)
        prefTwitter.setSummary(R.string.community_twitter_summary)
        prefTwitter.setIcon(R.drawable.ic_website_24dp)
        prefTwitter.setOnClickListener { _: PreferenceItem, clickEvent: ItemClickEvent ->
            LinkOpener.openUrlFromResource(
                context,
                R.string.url_twitter,
                clickEvent.view
            )
            appCore.preferences.logItemClick("pref_twitter")
            false
        }
        preference.addPreference(prefTwitter)

        val prefMedium = PreferenceItem(KEY_MEDIUM)
        prefMedium.setTitle(R.string.community_medium_title)
        prefMedium.setSummary(R.string.community_medium_summary)
        prefMedium.setIcon(R.drawable.ic_book_open_variant_24dp)
        // Unlike the resource-URL items, this one first turns the string into text and opens it in
        // a custom tab, without the clicked view.
        prefMedium.setOnClickListener { _: PreferenceItem, _: ItemClickEvent ->
            LinkOpener.openCustomTab(
                context, context.getString(R.string.url_medium)
            )
            appCore.preferences.logItemClick("pref_medium")
            false
        }
        preference.addPreference(prefMedium)

        val prefTelegram = PreferenceItem(KEY_TELEGRAM)
        prefTelegram.setTitle(R.string.community_telegram_title)
        prefTelegram.setSummary(R.string.community_telegram_summary)
        prefTelegram.setIcon(R.drawable.ic_send_24dp)
        prefTelegram.setOnClickListener { _: PreferenceItem, clickEvent: ItemClickEvent ->
            LinkOpener.openUrlFromResource(
                context,
                R.string.url_telegram, clickEvent.view
            )
            appCore.preferences.logItemClick("pref_telegram")
            false
        }
        preference.addPreference(prefTelegram)

        val prefReddit = PreferenceItem(KEY_REDDIT)
        prefReddit.setTitle(R.string.community_reddit_title)
        prefReddit.setSummary(R.string.community_reddit_summary)
        prefReddit.setIcon(R.drawable.ic_reddit_24dp)
        prefReddit.setOnClickListener { _: PreferenceItem, clickEvent: ItemClickEvent ->
            LinkOpener.openUrlFromResource(
                context,
                R.string.url_reddit, clickEvent.view
            )
            appCore.preferences.logItemClick("pref_reddit")
            false
        }
        preference.addPreference(prefReddit)

        // This item has no summary, and its title is set from a resolved String rather than a
        // resource id.
        val prefShareApp = PreferenceItem(KEY_SHARE_APP)
        prefShareApp.setTitle(context.getString(R.string.action_share_app))
        prefShareApp.setIcon(R.drawable.ic_share_variant_24dp)
        prefShareApp.setOnClickListener { _: PreferenceItem, _: ItemClickEvent ->
            ShareHelper.shareApp(context)
            appCore.preferences.logItemClick("pref_share")
            false
        }
        preference.addPreference(prefShareApp)

        // Shown unless the remote value is explicitly false, and also shown whenever the fallback
        // flag is on. For example, remote false with fallback true still shows the item, while
        // remote false with fallback false hides it.
        val rateApplicationEnabled =
            remoteConfig.getBoolean("show_rate_button") != false || FeatureFlags.isRateFallback()
        if (rateApplicationEnabled) {
            val prefRate = PreferenceItem(KEY_RATE)
            prefRate.setTitle(context.getString(R.string.action_rate_app))
            prefRate.setIcon(R.drawable.ic_star_24dp)
            prefRate.setOnClickListener { _: PreferenceItem, clickEvent: ItemClickEvent ->
                if (!appCore.updateChecker.launchStoreListing(clickEvent.view)) {
                    ErrorReporter.showAppNotAvailable(context)
                }
                appCore.preferences.logItemClick("pref_rate")
                false
            }
            preference.addPreference(prefRate)
        }

        // Uses the same rule as the first item: a missing remote value shows the item.
        if (remoteConfig.getBoolean("show_contact_via_mail_button") != false) {
            val prefMail = PreferenceItem(KEY_CONTACT_VIA_MAIL)
            prefMail.setTitle(context.getString(R.string.community_contact_via_mail_title))
            prefMail.setIcon(R.drawable.ic_email_24dp)
            prefMail.setOnClickListener { _: PreferenceItem, _: ItemClickEvent ->
                ShareHelper.sendFeedbackEmail(context)
                appCore.preferences.logItemClick("pref_contact_via_mail")
                false
            }
            preference.addPreference(prefMail)
        }

        // Controlled only by a local feature flag, with no remote check.
        if (FeatureFlags.isCreditsEnabled()) {
            val prefCredits = PreferenceItem(KEY_CREDITS)
            prefCredits.setTitle(context.getString(R.string.community_credits_title))
            prefCredits.setIcon(R.drawable.ic_new_releases_24dp)
            prefCredits.setOnClickListener { _: PreferenceItem, _: ItemClickEvent ->
                appCore.preferences.logItemClick("pref_credits")
                // The click is logged before the dialog opens. The message is built inside the
                // dialog callback, so the remote lists are read each time the dialog is shown, not
                // when the screen is built.
                appCore.dialogManager.showAlertDialog { instance ->
                    instance.setTitle(R.string.community_credits_title)
                    // This local `context` hides the screen's context for the rest of the
                    // callback, so the role labels and the legal text come from appCore.context.
                    val context = appCore.context
                    val message = StringBuilder()
                    message.append(context.getString(R.string.community_role_designer))
                    message.append(": Jane Doe").append('\n')
                    message.append(context.getString(R.string.community_role_engineer))
                    message.append(": John Roe").append('\n')
                    // A null or empty list leaves out the whole translators line. Otherwise the
                    // names are joined with ", ", so ["a", "b"] becomes "label: a, b" followed by
                    // a newline.
                    val translators =
                        remoteConfig
                            .getStringList("community_translators")
                    if (!translators.isNullOrEmpty()) {
                        message.append(context.getString(R.string.community_role_translators))
                        message.append(": ")
                        message.append(
                            translators
                                .joinToString(
                                    separator = ", ", transform = { its -> its.toString() }
                                )
                        )
                        message.append('\n')
                    }
                    // The moderators line follows the same rule as the translators line, with its
                    // own remote key.
                    val moderators =
                        remoteConfig
                            .getStringList("community_moderators")
                    if (!moderators.isNullOrEmpty()) {
                        message.append(context.getString(R.string.community_role_moderators))
                        message.append(": ")
                        message.append(
                            moderators
                                .joinToString(
                                    separator = ", ", transform = { its -> its.toString() }
                                )
                        )
                        message.append('\n')
                    }
                    // The legal text is always appended last, after any optional role lines, and
                    // ends with a newline.
                    message.append(context.getString(R.string.url_legal_apollo))
                    message.append('\n')
                    instance.showMessage(message)
                }
                false
            }
            preference.addPreference(prefCredits)
        }

        // The press kit opens a fixed literal address in a custom tab, not a string resource.
        val prefPressKit = PreferenceItem(KEY_PRESS_KIT)
        prefPressKit.setTitle(context.getString(R.string.action_press_kit))
        prefPressKit.setIcon(R.drawable.ic_press_kit_24dp)
        prefPressKit.setOnClickListener { _: PreferenceItem, _: ItemClickEvent ->
            LinkOpener.openCustomTab(
                context,
                "https://help.app.example/article/83-press-kit"
            )
            appCore.preferences.logItemClick("pref_press_kit")
            false
        }
        preference.addPreference(prefPressKit)

        // The screen is built only after every item has been added. The same instance is then
        // attached to the parent builder and returned, so the caller and the parent share it.
        val screen = preference.build()
        builder.addPreference(screen)
        return screen
    }

    /**
     * Returns a fixed string that is separate from the resource title set on the builder.
     */
    override val title: String get() {
        return "pref_screen_community"
    }

    /**
     * Each key equals its own constant's name, so every item on this screen has a distinct key.
     */
    private companion object {
        const val KEY_DISCORD = "KEY_DISCORD"
        const val KEY_TWITTER = "KEY_TWITTER"
        const val KEY_MEDIUM = "KEY_MEDIUM"
        const val KEY_TELEGRAM = "KEY_TELEGRAM"
        const val KEY_REDDIT = "KEY_REDDIT"
        const val KEY_RATE = "KEY_RATE"
        const val KEY_CONTACT_VIA_MAIL = "KEY_CONTACT_VIA_MAIL"
        const val KEY_SHARE_APP = "KEY_SHARE_APP"
        const val KEY_PRESS_KIT = "KEY_PRESS_KIT"
        const val KEY_CREDITS = "KEY_CREDITS"
    }
}
