/*
 * Builds the launcher's features settings screen and keeps two of its switches in step with state
 * held elsewhere. buildPreference assembles the screen from top to bottom into general, advanced
 * and tips groups. It adds some entries only when a feature flag, a system capability or Android
 * 10 is present, then attaches the result to the parent builder. Most entries act on click through
 * appCore services: dialogs, the model manager's default screen followed by
 * registerActivityObserver, the purchase flow, or help pages in a custom tab. The notification
 * dots and home search switches are kept in fields so that onSharedPreferenceChanged and onBind
 * can push fresh values back into them. Because those fields are lateinit, buildPreference has to
 * run before onBind, and before either key changes, or reading them throws.
 */
package app.launcher

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.shortcut.ShortcutPreviewScreen
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.SdkVersionFlags
import de.Maxr1998.modernpreferences.preferences.JLOFkjOEyVOGegK75YZ7mfznjFNFY
import de.Maxr1998.modernpreferences.preferences.Y55klEfCeW7M
import de.Maxr1998.modernpreferences.preferences.xsOLTBRsQzwPf8qkUg

class FeaturesScreen(
    launcherComponent: LauncherComponent
) : BasePreferenceScreen(
    launcherComponent,
    "KEY_SCREEN_FEATURE"
) {
    /**
     * Held so that syncNotificationDotsPref can update the switch after the screen is built; it is
     * assigned in buildPreference and read with no initialisation check.
     */
    private lateinit var notificationDotsPref: Y55klEfCeW7M
    /**
     * Held for onSharedPreferenceChanged, which copies the stored HOME_SEARCH value into it when
     * the two differ.
     */
    private lateinit var homeSearchPref: Y55klEfCeW7M

    // Keeps the switch in line with the state reported by the notification controller
    private fun syncNotificationDotsPref() {
        // The controller, not the stored preference, is the reference value here; when
        // QGel7iwPN35kVmzrsR already equals it, the method returns without touching the switch, so
        // repeated calls from onBind and from preference changes change nothing.
        val enabled = appCore.notificationController.isDotsEnabled()

        if (notificationDotsPref.QGel7iwPN35kVmzrsR() == enabled) {
            return
        }

        // This runs only on a mismatch, for example when the controller reports true while
        // QGel7iwPN35kVmzrsR returns false; the controller value is handed to rZbZD055ExNalbJxWv5k
        // and then YJbsiBz43R is called.
        notificationDotsPref.rZbZD055ExNalbJxWv5k(enabled)
        notificationDotsPref.YJbsiBz43R()
    }

    override fun buildPreference(parent: PreferenceScreen.PreferenceScreenBuilder): PreferenceScreen {
        // The builder is created under parent with the inherited key, and entries appear in the
        // order they are added below.
        val screen = PreferenceScreen.PreferenceScreenBuilder(parent, key)
        screen.hMGfbX39MqfL(R.string.features)
        screen.XePOX8ZnSA3jK3(R.string.features_summary)
        screen.Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_apps_24)
        screen.jmewW6Nhk3gLQIileCWa(false)

        screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_SCREEN_AT_A_GLANCE").apply {
            hMGfbX39MqfL(R.string.preference)
            XePOX8ZnSA3jK3(R.string.features_at_a_glance_summary)
            Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_calendar_24)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    // A fresh SettingsOpener opens the at-a-glance dialog with true; like every
                    // other click listener on this screen, this one returns false after acting.
                    SettingsOpener(appCore).openAtAGlanceDialog(true)
                    return false
                }
            })
        })

        // Created before being added so the field holds the same instance the screen shows, which
        // is the one syncNotificationDotsPref later updates.
        notificationDotsPref = Y55klEfCeW7M("dralalio.launcher.key.NOTIFICATION_DOTS")

        screen.lMZsoL1Od45zQy0moGtxwW(notificationDotsPref.apply {
            djUf1ydzhBiupwcZUKT9bSWDd1(false)
            hMGfbX39MqfL(R.string.notification_dots)
            XePOX8ZnSA3jK3(R.string.summary_notification_dots)
            Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_notification_dot_24)
            // The listener compares the requested state with the controller: a match returns true,
            // while a mismatch asks the controller to refresh all items and returns false; the
            // switch is later reconciled with the controller by syncNotificationDotsPref when the
            // key changes or the screen binds.
            HHJgtMw9VlWzOirpkUt76XgFGLdE(xsOLTBRsQzwPf8qkUg.JLOFkjOEyVOGegK75YZ7mfznjFNFY { _, _, checked ->
                if (appCore.notificationController.isDotsEnabled() == checked) {
                    // Controller already matches the requested state
                    true
                } else {
                    // Let the controller handle the change instead of storing it here
                    appCore.notificationController.notifyAllItemsChanged()
                    false
                }
            })
        })

        screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_HIDDEN_APPS").apply {
            hMGfbX39MqfL(R.string.hidden_apps)
            XePOX8ZnSA3jK3(R.string.summary_hidden_apps)
            Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_hide_24)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    // Hidden apps are opened through the model manager's settings rather than a
                    // screen built here.
                    appCore.modelManager.openSettings()
                    return false
                }
            })
        })

        // Added only while the batching flag is on; it gets just a key, title and icon, with no
        // listener attached here.
        if (FeatureFlags.isBatchingNotificationsEnabled()) {
            screen.lMZsoL1Od45zQy0moGtxwW(Y55klEfCeW7M("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS").apply {
                djUf1ydzhBiupwcZUKT9bSWDd1(false)
                hMGfbX39MqfL(R.string.batch_low_priority_notifications)
                Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_batch_notifications_24)
            })
        }

        if (FeatureFlags.isLeisureEnabled()) {
            screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_EDIT_LEISURE").apply {
                hMGfbX39MqfL(R.string.edit_leisure)
                XePOX8ZnSA3jK3(R.string.create_a_new_screen)
                Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_leisure_24)
                NVIdIfeAore(object : PreferenceItem.ClickListener {
                    override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                        // Non-pro users only get the purchase flow, anchored at the clicked view
                        // with UNKNOWN as entry point. Pro users get LeisureScreen set as the
                        // default screen followed by registerActivityObserver, the same pair of
                        // steps used for shortcuts and media.
                        if (!appCore.purchaseManager.preferenceStore.isPro()) {
                            appCore.purchaseManager.showPurchase(view.view, PurchaseEntryPoint.UNKNOWN)
                        } else {
                            appCore.modelManager.setScreenDefault(LeisureScreen(appCore))
                            registerActivityObserver()
                        }
                        return false
                    }
                })
            })
        }

        // ---- GENERAL --------------------------------------------------------

        screen.lMZsoL1Od45zQy0moGtxwW(JLOFkjOEyVOGegK75YZ7mfznjFNFY("KEY_FEATURES_CATEGORY_GENERAL").apply {
            hMGfbX39MqfL(R.string.pref_cat_general)
        })

        screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_ADD_SHORTCUT").apply {
            hMGfbX39MqfL(R.string.add_shortcut)
            XePOX8ZnSA3jK3(R.string.add_shortcut_summary)
            Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_check_circle_black_24dp)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    // Same order as the leisure entry: the default screen is set first, and only
                    // then is the activity observer registered.
                    appCore.modelManager.setScreenDefault(ShortcutPreviewScreen(appCore))
                    registerActivityObserver()
                    return false
                }
            })
        })

        // Shown only when system features report the lock screen action as available; otherwise
        // the general group skips from shortcuts to the Google button.
        if (appCore.systemFeatures.isLockScreenActionAvailable()) {
            screen.lMZsoL1Od45zQy0moGtxwW(Y55klEfCeW7M("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED").apply {
                hMGfbX39MqfL(R.string.lock_screen_action)

                // Read once so both summary branches use the same text; with the service off, it
                // is embedded as the text argument alongside the app name.
                val description = appCore.context.getString(R.string.summary_lock_screen_action)
                // Without the service enabled, the summary also explains how to turn it on
                iiJv3drYoZB4N(
                    if (!LockScreenManager.isServiceEnabled()) {
                        appCore.context.getStringWithArgs(R.string.accessibility_service_description, R.string.app_name, text = description)
                    } else {
                        description
                    }
                )
                Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_lock_screen_24)

                // The description listener receives this item with the same title and summary
                // resource ids used above, not the composed summary string.
                addDescriptionListener(this, R.string.lock_screen_action, R.string.summary_lock_screen_action)
            })
        }

        screen.lMZsoL1Od45zQy0moGtxwW(Y55klEfCeW7M("dralalio.launcher.key.GOOGLE_BUTTON").apply {
            hMGfbX39MqfL(R.string.google_button)
            XePOX8ZnSA3jK3(R.string.google_button_summary)
            // Turning the switch on opens GoogleButtonDialog and logs google_button_enabled, while
            // turning it off only logs google_button_disabled; both cases return true.
            HHJgtMw9VlWzOirpkUt76XgFGLdE(xsOLTBRsQzwPf8qkUg.JLOFkjOEyVOGegK75YZ7mfznjFNFY { _, _, isNew ->
                if (isNew) appCore.dialogManager.showDialog { GoogleButtonDialog(it) }

                appCore.backupManager.logEvent(
                    if (isNew) "google_button_enabled" else "google_button_disabled"
                )

                true
            })
        })

        // Kept in a field so onSharedPreferenceChanged can correct it; no listener is attached
        // here.
        homeSearchPref = Y55klEfCeW7M("dralalio.launcher.key.HOME_SEARCH")
        screen.lMZsoL1Od45zQy0moGtxwW(homeSearchPref.apply {
            hMGfbX39MqfL(R.string.home_search)
            XePOX8ZnSA3jK3(R.string.home_search_summary)
        })

        // ---- ADVANCED -------------------------------------------------------

        screen.lMZsoL1Od45zQy0moGtxwW(JLOFkjOEyVOGegK75YZ7mfznjFNFY("KEY_FEATURES_CATEGORY_ADVANCED").apply {
            hMGfbX39MqfL(R.string.pref_cat_advanced)
        })

        screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_EDIT_MEDIA").apply {
            hMGfbX39MqfL(R.string.edit_media)
            XePOX8ZnSA3jK3(R.string.edit_media_summary)
            Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_media_24)
            // The media entry's action goes through addDependencyListener instead of a click
            // listener, with its title and summary ids and a block that sets MediaSection as
            // default and registers the activity observer.
            addDependencyListener(this, R.string.edit_media, R.string.edit_media_summary) {
                appCore.modelManager.setScreenDefault(MediaSection(appCore))
                registerActivityObserver()
            }
        })

        screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_SCREEN_APP_INTEGRATIONS").apply {
            hMGfbX39MqfL(R.string.pref_screen_integrations_title)
            XePOX8ZnSA3jK3(R.string.pref_screen_integrations_summary)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    SettingsOpener(appCore).openIntegrationsDialog()
                    return false
                }
            })
        })

        // djUf1ydzhBiupwcZUKT9bSWDd1 receives true here and for smart sort, but false for
        // notification dots and batching; each click calls the widget host's update whatever the
        // resulting value.
        screen.lMZsoL1Od45zQy0moGtxwW(Y55klEfCeW7M("dralalio.launcher.key.SHOW_MOST_USED_APPS").apply {
            djUf1ydzhBiupwcZUKT9bSWDd1(true)
            hMGfbX39MqfL(R.string.most_used_apps)
            XePOX8ZnSA3jK3(R.string.most_used_apps_summary)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    appCore.widgetHost.update()
                    return false
                }
            })
        })

        screen.lMZsoL1Od45zQy0moGtxwW(Y55klEfCeW7M("dralalio.launcher.key.SMART_SORT").apply {
            djUf1ydzhBiupwcZUKT9bSWDd1(true)
            hMGfbX39MqfL(R.string.smart_sort)
            XePOX8ZnSA3jK3(R.string.smart_sort_options)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    // Every click calls refreshSorting, regardless of which way the switch ends
                    // up.
                    appCore.appSorter.refreshSorting()
                    return false
                }
            })
        })

        // ------ TIPS ---------------------------------------------------------

        screen.lMZsoL1Od45zQy0moGtxwW(JLOFkjOEyVOGegK75YZ7mfznjFNFY("KEY_FEATURES_CATEGORY_TIPS").apply {
            hMGfbX39MqfL(R.string.category_help_tips)
        })

        // The gesture navigation tip is added only on Android 10 or later; on older versions the
        // tips group starts with folder support.
        if (SdkVersionFlags.isAtLeastAndroid10) {
            screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_GESTURE_NAVIGATION").apply {
                hMGfbX39MqfL(R.string.gesture_navigation_support)
                Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_warning_24dp)
                NVIdIfeAore(object : PreferenceItem.ClickListener {
                    override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                        appCore.dialogManager.showDialog { GestureDialog(it) }
                        return false
                    }
                })
            })
        }

        screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_FOLDER_REPLACEMENT").apply {
            hMGfbX39MqfL(R.string.folder_support)
            Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_folder_24)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    // The folder and widget tips both open help articles in a custom tab using the
                    // app context.
                    LinkOpener.openCustomTab(appCore.context, "https://help.homescreen.example/article/38-folders")
                    return false
                }
            })
        })

        screen.lMZsoL1Od45zQy0moGtxwW(PreferenceItem("KEY_MULTIPLE_WIDGETS").apply {
            hMGfbX39MqfL(R.string.multiple_widgets)
            Y8TF3l8EECAFrepn7ILkUTq(R.drawable.ic_widgets_24)
            NVIdIfeAore(object : PreferenceItem.ClickListener {
                override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(item: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean {
                    LinkOpener.openCustomTab(appCore.context, "https://help.homescreen.example/article/41-adding-multiple-widgets")
                    return false
                }
            })
        })

        // The built screen is added to parent and also returned, so the caller receives the same
        // object that parent now holds.
        return screen.L8sotGtpdyQ().also { parent.lMZsoL1Od45zQy0moGtxwW(it) }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Base handling runs first; afterwards only the two keys below are acted on, and every
        // other key is ignored here.
        super.onSharedPreferenceChanged(sharedPreferences, key)

        when (key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                // The stored value is not read for this key; the switch is matched to the
                // controller instead.
                syncNotificationDotsPref()
            }

            "dralalio.launcher.key.HOME_SEARCH" -> {
                // Here the stored preference is the source, read with false when absent; the
                // switch is updated only when it differs, and unlike the dots sync no YJbsiBz43R
                // call follows.
                val value = preferences.getBoolean(key, false)
                if (homeSearchPref.QGel7iwPN35kVmzrsR() != value) {
                    homeSearchPref.rZbZD055ExNalbJxWv5k(value)
                }
            }
        }
    }

    override fun onBind() {
        super.onBind()

        // Re-syncs on every bind, so a controller change made while the screen was unbound shows
        // once it binds again.
        syncNotificationDotsPref()
    }

    /**
     * Fixed identifier for this screen, distinct from the KEY_SCREEN_FEATURE key passed to the
     * base class.
     */
    override val screenId: String
        get() = "pref_screen_features"
}
