/*
 * Watches system broadcasts and routes each one to the launcher service it affects. start
 * registers this object with host as a listener, captures host.context, then drops any earlier
 * receiver before registering a new one, so repeated calls leave a single receiver. onDone
 * unregisters it. context must be set by start before a receiver is registered. Every broadcast
 * goes through EventReceiver into handleIntent, which picks a branch by action string.
 */
package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserHandle
import dralalio.launcher.core.DoneCallback
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.util.SdkVersionFlags

/**
 * Listens for system broadcasts such as locale, wallpaper and managed profile changes and forwards
 * them to the matching components.
 */
class ChangeMonitor(private val host: ServiceLocator) : DoneCallback {
    /** Logs [name] through the component's event logger. */
    fun logEvent(name: String) = host.eventLogger.logEvent(name)


  companion object

  /**
   * This is assigned in start. unregisterReceiver reads it only when a receiver exists, so calling
   * that method before start does nothing.
   */
  private lateinit var context: Context

  /**
   * Null whenever nothing is registered; it is set only in registerReceiver and cleared only in
   * unregisterReceiver.
   */
  private var receiver: BroadcastReceiver? = null

  override fun onDone() {
    unregisterReceiver()
  }

  private fun registerReceiver() {
    receiver = EventReceiver()
    val intentFilter = IntentFilter()
    intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED)
    // Wallpaper and artwork-change actions are subscribed only below Android 8.1, and handleIntent
    // checks the same condition.
    if (!SdkVersionFlags.isAtLeastOreoMr1) {
      intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED)
      intentFilter.addAction("com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED")
    }
    intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED)
    intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED)
    // The available, unavailable and unlocked profile actions exist only from Android 7.0, so they
    // are added only on those versions.
    if (SdkVersionFlags.isAtLeastNougat) {
      intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)
      intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)
      intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED)
    }
    // Below Android 8.0 the same receiver is registered a second time for shortcut installs, and
    // senders must hold the install-shortcut permission. A single unregisterReceiver call removes
    // both registrations.
    context.registerReceiver(receiver, intentFilter)
    if (!SdkVersionFlags.isAtLeastOreo) {
      val shortcutFilter = IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT")
      context.registerReceiver(receiver, shortcutFilter, "com.android.launcher.permission.INSTALL_SHORTCUT", null)
    }
  }

  fun unregisterReceiver() {
    // A local copy lets the null check smart-cast the mutable property.
    val _receiver = receiver
    if (_receiver != null) {
      context.unregisterReceiver(_receiver)
      receiver = null
    }
  }

  fun start() {
    host.addListener(this)
    context = host.context
    // Unregistering first stops a second start from leaving the previous receiver registered.
    unregisterReceiver()
    registerReceiver()
  }

  fun handleIntent(context: Context, intent: Intent) {
    // Intents with no action are ignored.
    val action = intent.action ?: return

    if (action == Intent.ACTION_WALLPAPER_CHANGED ||
      action == "com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED") {
      // check throws IllegalStateException if this broadcast arrives on Android 8.1 or later,
      // which matches the registration rule.
      check(!SdkVersionFlags.isAtLeastOreoMr1)
      host.wallpaperManager.onWallpaperChanged()
    } else if (action == Intent.ACTION_LOCALE_CHANGED) {
      val systemStateTracker = SystemStateTracker(host)
      // Labels are refreshed only when the tracker reports a change in system state, so a locale
      // broadcast with nothing changed does nothing.
      if (systemStateTracker.hasStateChanged()) {
        ReinitItemInfoTask(host, ReinitItemInfoTask.ReinitType.ALL_LABELS)
        host.shareModel.onAppListChanged()
      }
    } else if (action == Intent.ACTION_MANAGED_PROFILE_REMOVED ||
      action == Intent.ACTION_MANAGED_PROFILE_ADDED) {
      host.appManager.registerInstallWatcher()
      host.shortcutManager.resetAppShortcuts()
    } else if (action == Intent.ACTION_MANAGED_PROFILE_AVAILABLE ||
      action == Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE ||
      action == Intent.ACTION_MANAGED_PROFILE_UNLOCKED) {
      // Profile broadcasts without a user extra are dropped.
      val user = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER) ?: return
      // Unlocked events pass the user check but trigger nothing further here.
      if (Intent.ACTION_MANAGED_PROFILE_AVAILABLE == action
        || Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE == action) {
        ReinitItemInfoTask(host, ReinitItemInfoTask.ReinitType.APP_FLAGS)
      }
    } else if (action == "com.android.launcher.action.INSTALL_SHORTCUT") {
      // This branch is reachable only below Android 8.0, the only case where this action is
      // registered.
      host.shortcutManager.createAndPinLegacyShortcut(intent)
    }
  }

  inner class EventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      this@ChangeMonitor.handleIntent(context, intent)
    }
  }
}
