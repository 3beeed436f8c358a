package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import androidx.core.content.edit
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.purchase.PurchaseStateStore

/** The calendar sheet's names for what it reaches through the launcher. */
val LauncherComponent.intents get() = controller2
val LauncherComponent.purchases get() = purchaseManager
val LauncherComponent.lifecycle get() = activityEventHub
val ActivityEventHub.callbacks get() = registry
val LauncherComponent.screen get() = context.resources.displayMetrics

fun PurchaseStateStore.showUpgrade(view: android.view.View, entryPoint: PurchaseEntryPoint) = openPurchaseScreen(view, entryPoint)

/** The line under an upgrade button: the current offer, if any. */
val PurchaseStateStore.upgradeHint get() = getPurchaseButton(false, PurchaseEntryPoint.FEATURE_PREVIEW).subtitle

/** The calendar's permission came: its events show on the home page. */
fun SharedPreferences.onPermissionGranted() = edit { putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true) }

fun ClockSettings.formatTime(time: Long) = formatTimeMillis(time)

fun Context.resolveColorAttr(attr: Int) = resolveColor(this, attr)

fun Drawable?.applyTint(color: Int) = this?.setTint(color)

typealias ErrorToasts = ErrorReporter
