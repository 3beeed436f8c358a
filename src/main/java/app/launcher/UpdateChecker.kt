/*
 * Decides whether an update prompt and a set-as-default-launcher prompt should be shown, and walks
 * the user through a fixed list of changelog tips one at a time. Tips are offered by passing a
 * ShortcutResolver (this object or a ChangelogItem) to analytics.refresh, which later calls
 * matches and resolve on it to build an ActionRow. The update flag is recomputed when the saved
 * config changes and on timer callbacks that are throttled to one per day. Changelog progress
 * lives in the preferences value changelogVersion: finishing a tip advances it and registers the
 * next one, and 453 marks the list as done.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.savesystem.OnConfigUpdatedListener
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Checks the remote config for updates. Updates panels and displays dialogs as required.
 */
class UpdateChecker(private val launcher: CoreComponent) : ShortcutResolver, ScrollbarCallback, OnConfigUpdatedListener {

    private val context = launcher.context
    private val bus = launcher.analytics
    private val settings = launcher.saveManager

    /**
     * Time of the last update check in milliseconds, held only in memory. Because it starts at 0,
     * the first setTimeout call after construction always runs a check.
     */
    private var lastCheckTime: Long = 0
    /**
     * Cached result of isUpdateRequired, refreshed by onConfigUpdated and setTimeout.
     * showUpdateDialog reads this value rather than checking again.
     */
    var updateAvailable = false
        private set

    /**
     * Highest changelog tip the user has finished, stored in preferences. When the key is absent
     * it reads as 453, so showNextChangelog stops at once and no tips appear.
     */
    var changelogVersion: Int
        get() = launcher.preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 453)
        set(value) {
            with(launcher.preferences.edit()) {
                putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", value)
            }.apply()
        }

    init {
        // Registering with the activity event registry is what delivers setTimeout calls, and the
        // settings listener delivers onConfigUpdated.
        launcher.activityEventHub.registry.addListener(this)
        settings.addListener(this)

        // Skip all changelogs up to this version
        if (FeatureFlags.isEnabled) {
            this.changelogVersion = 452
        }
        // Example: with the flag enabled the stored value becomes 452, and no item has a version
        // above 452, so showNextChangelog stores 453 and registers nothing. Otherwise it registers
        // the lowest unfinished tip.
        showNextChangelog()
    }

    override fun onConfigUpdated() {
        updateAvailable = isUpdateRequired()

        // Asks the host to run matches and resolve again for the update tip, so the tip appears or
        // disappears with the new config.
        bus.refresh(Choice.UPDATE_LAUNCHER, this)
    }

    /**
     * @return true if the update needs to be installed.
     */
    private fun isUpdateRequired(): Boolean {
        // Checks run in a fixed order and the first one that returns true wins: the forced flag,
        // the absolute time limit, then the minimum version or, without one, an earlier time
        // limit, and finally the blacklist.
        if (FeatureFlags.isForced) {
            return true
        }

        // Expire this build after a fixed point in time.
        val time = System.currentTimeMillis()
        if (time > 1632241583269L) {
            return true
        }

        // The remote config may require at least this version.
        val minVersion = getMinVersion()
        if (minVersion == null) {
            // Without a minimum version, expire at an earlier point in time.
            if (time > 1624465583269L) {
                return true
            }
        } else {
            // Example: a min_version of 460 returns true here, while a min_version of 400 falls
            // through to the blacklist check.
            if (453 < minVersion) {
                return true
            }
        }

        // A missing or empty list means no update is needed. Otherwise an update is required only
        // when 453 appears in the list; for instance, [451, 453] returns true.
        val versions = getBlacklistedVersions() ?: return false

        if (versions.isEmpty()) {
            return false
        }
        return 453 in versions
    }

    /**
     * @return true if the set as default launcher prompt is suppressed
     */
    fun isLauncherPromptSuppressed(): Boolean {
        return launcher.preferences.getBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", false)
    }

    fun setLauncherPromptSuppressed(value: Boolean) {
        with(launcher.preferences.edit()) {
            putBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", value)
        }.apply()
    }

    /**
     * Any other Choice throws SwitchCaseException, so this object must only be registered for the
     * two choices handled here.
     */
    override fun matches(condition: Choice): Boolean {
        return when (condition) {
            // The default-launcher tip matches only while another app is the home app and the user
            // has not suppressed the prompt.
            Choice.SET_DEFAULT_LAUNCHER -> !LauncherShortcuts.isDefaultHomeApp(launcher.context) && !isLauncherPromptSuppressed()
            Choice.UPDATE_LAUNCHER -> isUpdateRequired()
            else -> throw SwitchCaseException(condition)
        }
    }

    /**
     * Builds the tips for the set as default launcher and the update prompts.
     */
    override fun resolve(condition: Choice, itemHost: ActionRow.ItemHost): ActionRow {
        return when (condition) {
            Choice.SET_DEFAULT_LAUNCHER -> {
                // The title depends on whether less than 86,400,000 ms (24 hours) have passed
                // since the first start. When no first start time is stored, getFirstStartTime
                // returns the current time, so the difference is about zero and the first title is
                // chosen.
                ActionRow(itemHost, titleRes = if (System.currentTimeMillis() - getFirstStartTime() < 86400000) 2131821099 else 2131821098, labelRes = 2131820654, iconRes = 2131230929, onClick = { tip, view ->
                    if (LauncherShortcuts.isDefaultHomeApp(context)) {
                        return@ActionRow
                    }
                    val scope = itemHost.core
                    LauncherShortcuts.openHomeSettings(context, view)
                    // Refresh the tip every second for up to 20 seconds, until the launcher is the default one
                    scope.launch {
                        // Runs up to 20 passes. Each pass stops the coroutine once this launcher
                        // is the default home app; otherwise it waits one second and refreshes the
                        // tip, so the tip is updated at most 20 times over about 20 seconds.
                        repeat(20) {
                            if (LauncherShortcuts.isDefaultHomeApp(context)) {
                                return@launch
                            }
                            delay(1000L)
                            scope.analytics.refresh(tip.choice, tip.action)
                        }
                    }
                })
            }
            Choice.UPDATE_LAUNCHER -> {
                ActionRow(itemHost, titleRes = 2131821154, labelRes = 2131821153, iconRes = 2131230925, onClick = { _, view ->
                    openDownloadLink(view)
                })
            }
            else -> throw SwitchCaseException(condition)
        }
    }

    fun requestDefaultLauncher() {
        bus.refresh(Choice.SET_DEFAULT_LAUNCHER, this)
    }

    /**
     * Prefers the store listing. When no matching store activity exists, it opens the saved
     * external_download_link in a custom tab, or a fixed URL when none is saved.
     */
    fun openDownloadLink(view: View) {
        if (launchStoreListing(view)) {
            return
        }

        val link = launcher.saveManager.getString("external_download_link")
        val url = link ?: "https://downloads.example/releases"
        LinkOpener.openCustomTab(launcher.context, url)
    }

    /**
     * Returns true as soon as a resolved activity from com.android.vending is found, even when
     * starting it throws, since that failure is reported through ErrorReporter. A false result
     * means no such activity resolved the market intent.
     */
    fun launchStoreListing(view: View?): Boolean {
        val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dralalio.launcher"))
        val resolveList = context.packageManager.queryIntentActivities(playStoreIntent, 0)
        for (resolve in resolveList) {
            if (resolve.activityInfo.applicationInfo.packageName != "com.android.vending") {
                continue
            }

            val activityInfo = resolve.activityInfo
            playStoreIntent.component = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
            playStoreIntent.addTaskFlags()
            playStoreIntent.setSourceBounds(view?.screenBounds)
            // A clip-reveal animation from the tapped view is used when one can be made, otherwise
            // a slide-in from the bottom.
            val options = ViewAnimations.makeClipRevealOptions(view) ?: ViewAnimations.makeSlideInBottomOptions(context)
            try {
                context.startActivity(playStoreIntent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
            } catch (e: Exception) {
                ErrorReporter.reportException(context, e)
            }
            return true
        }
        return false
    }

    private fun createDialogItems(): Collection<ChangelogItem> {
        // Tips are listed in ascending version order, but showNextChangelog picks by minimum
        // version, so the order here does not decide which tip shows next. Each tip's buttons end
        // in onAction: the positive button passes true and the negative one false.
        return listOf(
                ChangelogItem(100, { true }, { item, itemHost ->
                    ActionRow(itemHost, titleRes = 2131820969, labelRes = 2131820651, iconRes = 2131230920, onClick = { _, _ ->
                        launcher.dialogManager.show {
                            setTitle(2131820969)
                            setContentLayout(2131558470, ChangelogAnimationStarter)
                            setMessage(2131820968)
                            setPositiveButton(2131820650) { view -> val dialog = this;
                                LinkOpener.openUrl(dialog.controller, "https://medium.com/p/3593149dbfbb", view)
                                item.onAction(true)
                            }
                            setNegativeButton(2131820642) { _ -> item.onAction(false) }
                        }
                    })
                }),
                ChangelogItem(420, { true }, { item, itemHost ->
                    ActionRow(itemHost, titleRes = 2131820673, labelRes = 2131820646, iconRes = 2131230919, onClick = { _, _ ->
                        launcher.dialogManager.show {
                            setTitle(2131820673)
                            setContentLayout(2131558470, AnimationLaunchLambda)
                            setMessage(2131820672)
                            setPositiveButton(2131820650) { view -> val dialog = this;
                                LinkOpener.openUrl(dialog.controller, "https://medium.com/p/a99cd8bd287c", view)
                                item.onAction(true)
                            }
                            setNegativeButton(2131820642) { _ -> item.onAction(false) }
                        }
                    })
                }),
                ChangelogItem(439, action = { item, itemHost ->
                    ActionRow(itemHost, titleRes = 2131820677, labelRes = 2131820646, iconRes = 2131230964, onClick = { _, _ ->
                        launcher.dialogManager.show {
                            setTitle(2131820677)
                            setMessage(2131820674)
                            setContentLayout(2131558470, ColorFilterLambda)
                            setPositiveButton(2131821060) { view -> val dialog = this;
                                LinkOpener.openUrl(dialog.controller, "https://medium.com/p/6487c27de09c", view)
                                item.onAction(true)
                            }
                            setNegativeButton(2131820642) { _ -> item.onAction(false) }
                        }
                    })
                }),
                ChangelogItem(440, { settings.getBoolean("show_release_rate_prompt") != false }, { item, itemHost ->
                    ActionRow(itemHost, titleRes = 2131820676, labelRes = 2131820651, iconRes = 2131230966, onClick = { _, _ ->
                        launcher.dialogManager.show {
                            setTitle(2131820676)
                            setMessage(2131820675)
                            setPositiveButton(2131821001) { view -> val dialog = this;
                                // The rate tip's positive button opens the store listing, and
                                // shows a not-available message only when no store activity was
                                // found.
                                if (!launchStoreListing(view)) {
                                    ErrorReporter.showStoreNotAvailable(dialog.controller)
                                }
                                item.onAction(true)
                            }
                            setNegativeButton(2131820642) { _ -> item.onAction(false) }
                        }
                    })
                }),
                ChangelogItem(450, { true }, { item, itemHost ->
                    ActionRow(itemHost, titleRes = 2131820679, labelRes = 2131820651, iconRes = 2131230979, onClick = { _, _ ->
                        launcher.dialogManager.show {
                            setTitle(2131820679)
                            setMessage(2131820678)
                            setContentLayout(2131558470, ChangelogAnimationCoroutine)
                            setPositiveButton(2131820650) { view -> val dialog = this;
                                LinkOpener.openUrl(dialog.controller, "https://medium.com/p/16f6b084f32c", view)
                                item.onAction(true)
                            }
                            setNegativeButton(2131820642) { _ -> item.onAction(false) }
                        }
                    })
                })
        )
    }

    /**
     * One changelog tip: condition decides whether the tip applies at all, and action builds its
     * ActionRow. The version 440 tip is skipped only when show_release_rate_prompt is saved as
     * false, not when it is missing.
     */
    inner class ChangelogItem(
            val version: Int,
            val condition: (CoreComponent) -> Boolean = { true },
            private val action: (ChangelogItem, ActionRow.ItemHost) -> ActionRow) : ShortcutResolver {

        override fun matches(condition: Choice): Boolean {
            require(condition == Choice.CHANGELOG)
            // Once onAction stores this item's version, this returns false, so the refresh in
            // registerChangelog removes the finished tip.
            return this.condition(launcher) && version > changelogVersion
        }

        fun registerChangelog() {
            launcher.analytics.refresh(Choice.CHANGELOG, this)
        }

        override fun resolve(condition: Choice, itemHost: ActionRow.ItemHost): ActionRow {
            require(condition == Choice.CHANGELOG)

            return action(this, itemHost)
        }

        // Order matters here. The version is saved before registerChangelog so the finished tip no
        // longer matches, and before showNextChangelog so the search starts above it.
        fun onAction(showPreview: Boolean) {
            changelogVersion = version
            registerChangelog()
            showNextChangelog()
            // Only a positive answer can lead to the rating prompt, and then only half the time.
            // The one-shot listener removes itself after its first setTimeout call.
            if (showPreview && Math.random() < 0.5) {
                // Show the rating prompt once on the next interval
                object : ScrollbarCallback {

                    override fun setTimeout(interval: Long) {
                        launcher.homeScreenManager.showRatePrompt()
                        launcher.activityEventHub.registry.removeListener(this)
                    }

                    override fun onUpdateAvailable() {
                    }
                }.apply {
                    launcher.activityEventHub.registry.addListener(this)
                }
            }
        }

    }

    /**
     * Example: with a stored value of 420 the candidates are 439, 440 (when its condition holds)
     * and 450, so 439 is registered. With 450 there are no candidates, so the value becomes 453
     * and the sequence ends.
     */
    private fun showNextChangelog() {
        val current = changelogVersion
        if (current == 453) {
            return
        }
        val next = createDialogItems().filter { it.version > current && it.condition(launcher) }
                .minByOrNull { it.version }
        if (next == null) {
            changelogVersion = 453
            return
        }

        next.registerChangelog()
    }

    fun getFirstStartTime(): Long {
        return launcher.preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis())
    }

    fun setFirstStartTime(value: Long) {
        with(launcher.preferences.edit()) {
            putLong("dralalio.launcher.key.FIRST_START_TIME", value)
        }.apply()
    }

    override fun onUpdateAvailable() {
    }

    /**
     * Called through the activity event registry. The check runs only when more than 24 hours have
     * passed since the last one in this instance.
     */
    override fun setTimeout(interval: Long) {
        // Check at most once a day
        val now = System.currentTimeMillis()
        if (now <= lastCheckTime + 86400000) {
            return
        }
        lastCheckTime = now
        updateAvailable = isUpdateRequired()
        // The update tip is refreshed only when an update is needed, while the default-launcher
        // tip is refreshed on every check that passes the throttle.
        if (updateAvailable) {
            bus.refresh(Choice.UPDATE_LAUNCHER, this)
        }
        requestDefaultLauncher()
    }

    /**
     * Returns false without showing anything when the cached flag is false. The flag is only as
     * fresh as the last onConfigUpdated or setTimeout call.
     */
    fun showUpdateDialog(): Boolean {
        if (!updateAvailable) {
            return false
        }
        launcher.dialogManager.show {
            setTitle(2131821154)
            setMessage(2131821153)
        }
        return true
    }

    /**
     * @return the minimum version this user is required to install
     */
    private fun getMinVersion(): Long? {
        // A null result makes isUpdateRequired fall back to the earlier time limit instead of a
        // version comparison.
        return settings.getLong("min_version")
    }

    private fun getBlacklistedVersions(): List<Int>? {
        return settings.getIntList("blacklisted_versions")
    }

    companion object
}
