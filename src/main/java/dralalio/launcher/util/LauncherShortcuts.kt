/*
 * Collects stateless launcher helpers: thread assertions, package and settings queries, starting
 * activities and pending intents with animation options, haptic feedback, rendering widget
 * previews into bitmaps, removal from sorted lists, and suspend retry loops whose delay doubles.
 * The object holds no fields, so calls need no set order. Some helpers build on private ones:
 * openHomeSettings falls back to launchHomeViaFakeActivity, vibrate asks isHapticFeedbackEnabled,
 * which reads getSettingBoolean, and isEmui combines isHuawei with getSystemProperty.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Looper
import android.os.Parcelable
import android.os.PowerManager
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.Toast

import app.launcher.ErrorReporter
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import app.launcher.logError

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity

import java.util.Collections

import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.delay

object LauncherShortcuts {

    /**
     * Maps a negative i to -(i + 1) rather than -i, so -5 gives 4 and Int.MIN_VALUE gives
     * Int.MAX_VALUE without overflow; non-negative values pass through unchanged.
     */
    fun abs(i: Int): Int {
        return if (i < 0) -(i + 1) else i
    }

    /**
     * Fails with IllegalStateException from check() when the calling thread's Looper is the main
     * Looper.
     */
    fun assertNotOnMainThread() {
        check(!isOnLooper(Looper.getMainLooper()))
    }

    fun assertOnMainThread() {
        check(isOnLooper(Looper.getMainLooper()))
    }

    /**
     * The text serves as both the clip label and its content; the toast confirms the copy to the
     * user.
     */
    fun copyToClipboard(context: Context, text: CharSequence) {
        (context.getSystemService("clipboard") as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(text, text))
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotificationsPanel(context: Context) {
        // StatusBarManager is reached by reflection, and any failure, such as a missing method or
        // a denied call, is only printed and never propagated.
        try {
            Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel")
                .invoke(context.getSystemService("statusbar"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null only when the package is not installed; other exceptions from the package
     * manager propagate.
     */
    fun getApplicationInfoOrNull(packageManager: PackageManager, packageName: String): ApplicationInfo? {
        return try {
            packageManager.getPackageInfo(packageName, 0).applicationInfo
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        // The safe cast yields null both when the extra is absent and when it holds some other
        // Parcelable type.
        return intent.getParcelableExtra<Parcelable?>("android.content.pm.extra.PIN_ITEM_REQUEST") as? LauncherApps.PinItemRequest
    }

    fun getWidgetPreview(pinItemRequest: LauncherApps.PinItemRequest): RemoteViews? {
        // Reads the "appWidgetPreview" entry from the request's extras; a null extras bundle or a
        // non-RemoteViews value gives null.
        return pinItemRequest.extras?.get("appWidgetPreview") as? RemoteViews
    }

    /**
     * Gives 0 for a package that is not installed, so callers cannot tell that case apart from a
     * real version code of 0.
     */
    fun getVersionCode(packageManager: PackageManager, packageName: String): Long {
        return try {
            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        } catch (ignored: PackageManager.NameNotFoundException) {
            0L
        }
    }

    fun hasParcelableExtraOfType(intent: Intent, name: String, type: Class<*>): Boolean {
        val value = intent.getParcelableExtra<Parcelable?>(name)
        // A missing extra counts as valid; only a present value of another class yields false.
        return value == null || type.isInstance(value)
    }

    private fun isOnLooper(looper: Looper): Boolean {
        return Looper.myLooper() == looper
    }

    /**
     * Matches by substring on the raw setting, so either the full or the short flattened component
     * name anywhere in the list counts as enabled; a setting that is absent gives false.
     */
    fun isComponentEnabledInSecureSettings(context: Context, receiverClass: Class<*>, settingName: String): Boolean {
        val secureSettings = Settings.Secure.getString(context.contentResolver, settingName)
        if (secureSettings != null) {
            val name = ComponentName(context, receiverClass)
            if (secureSettings.contains(name.flattenToString()) || secureSettings.contains(name.flattenToShortString())) {
                return true
            }
        }
        return false
    }

    fun isDefaultHomeApp(context: Context): Boolean {
        // Resolves which activity currently answers the HOME intent; a null result makes
        // selectedPackage null and the method return false.
        val resolveInfo = context.packageManager
            .resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            )
        return try {
            val selectedPackage = resolveInfo?.activityInfo?.packageName
            context.packageName == selectedPackage
        } catch (e: Exception) {
            e.logError()
            true
        }
    }

    private fun getSettingBoolean(settingsProvider: ContentResolver, setting: String): Boolean? {
        try {
            // Only a stored value of exactly 1 counts as true; any other number is false, and a
            // missing setting gives null so callers can fall back.
            return Settings.System.getInt(settingsProvider, setting) == 1
        } catch (ignored: Settings.SettingNotFoundException) {
            return null
        }
    }

    private fun getSystemProperty(key: String): String? {
        return try {
            // SystemProperties.get is a hidden method called by reflection; a null or empty value
            // becomes "", and a reflection failure is reported and gives null.
            val value = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String::class.java).invoke(
                null,
                *arrayOf(key)
            ) as String?
            if (value != null && value.length != 0) {
                value
            } else {
                ""
            }
        } catch (e: Exception) {
            ErrorReporter.logException(e)
            null
        }
    }

    fun isEmui(): Boolean {
        // A null from a failed property lookup falls through to true, while an empty property
        // gives false.
        return isHuawei() && (getSystemProperty("ro.build.version.emui")?.isNotEmpty() ?: true)
    }

    private fun isHapticFeedbackEnabled(context: Context): Boolean {
        val contentResolver = context.contentResolver
        // When "vibrate_on" exists, its value alone decides; the haptic feedback setting is read
        // only when it is missing, and true is the final default.
        getSettingBoolean(contentResolver, "vibrate_on")?.also { return it }
        return getSettingBoolean(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED) ?: true
    }

    private fun isHuawei(): Boolean {
        return Build.MANUFACTURER.equals("huawei", ignoreCase = true)
    }

    fun isPowerSaveMode(context: Context): Boolean {
        // A missing PowerManager counts as not being in power-save mode.
        return (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.isPowerSaveMode ?: false
    }

    fun isExternalStorageMounted(context: Context): Boolean {
        try {
            // If primary storage is removable, its state alone decides; otherwise the app's
            // external dirs are searched for the first removable volume.
            if (Environment.isExternalStorageRemovable()) {
                return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
            }

            val externalDirs = context.getExternalFilesDirs(null) ?: return false
            val secondaryStorage = externalDirs.firstOrNull { it != null && Environment.isExternalStorageRemovable(it) }
            if (secondaryStorage != null) {
                return Environment.getExternalStorageState(secondaryStorage) == Environment.MEDIA_MOUNTED
            }

            return false
        } catch (e: Exception) {
            e.logError()
            return false
        }
    }

    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        // 0 is the success result of the availability check, so any other status code gives false.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0
    }

    fun isPlainLauncherIntent(intent: Intent?): Boolean {
        // True only for an explicit MAIN intent with exactly the LAUNCHER category, no data and no
        // extras; a null extras bundle counts as having none.
        return intent != null && Intent.ACTION_MAIN == intent.action && intent.component != null &&
            intent.categories != null && intent.categories!!.size == 1 &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) && TextUtils.isEmpty(intent.dataString) &&
            (intent.extras?.keySet()?.isEmpty() ?: true)
    }

    /**
     * Checks only the cause, not the exception itself, so a bare TransactionTooLargeException
     * passed in gives false.
     */
    fun isTransactionError(e: Exception) = e.cause is TransactionTooLargeException || e.cause is DeadObjectException

    private fun launchHomeViaFakeActivity(context: Context) {
        try {
            val pm = context.packageManager
            val cn = ComponentName(context, FakeActivity::class.java)
            // The FakeActivity component is enabled just before the HOME intent is started and
            // reset to its default state right after; DONT_KILL_APP keeps this process running
            // across both changes.
            pm.setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            pm.setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP
            )
        } catch (ignored: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
        } catch (ex: Exception) {
            ErrorReporter.showUnknownError(context)
            ErrorReporter.logException(ex)
        }
    }

    fun openHomeSettings(context: Context, v: View?) {
        var success = false
        // The View, when given, supplies source bounds and a clip-reveal animation; with no reveal
        // options a slide-in-from-bottom bundle is used.
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        intent.addTaskFlags()
        intent.sourceBounds = v?.screenBounds
        val reveal = ViewAnimations.makeClipRevealOptions(v)
        val options = reveal ?: ViewAnimations.makeSlideInBottomOptions(context)
        try {
            context.startActivity(intent, options)
            success = true
        } catch (ignored: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }

        // Any failure to open the system home settings, whether handled or reported, leads to the
        // FakeActivity fallback.
        if (!success) {
            launchHomeViaFakeActivity(context)
        }
    }

    fun requireValidSerial(serialNumber: Long): Long {
        // -1 is the sentinel for a missing serial number and is rejected with EntityException;
        // every other value is returned unchanged.
        if (serialNumber == -1L) {
            throw EntityException("serial number invalid")
        }
        return serialNumber
    }

    fun restartApp(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (am != null) {
            val intent = Intent(context, HomeActivity::class.java)
            // Schedules HomeActivity to start about 100 ms from now through a PendingIntent, then
            // ends the process so the alarm brings the app back fresh.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                PendingIntent.getActivity(context, 0x3C74,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT))
            System.exit(0)
            // Reached only if System.exit returns, which it should not.
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        } else {
            ErrorReporter.showUnknownError(context)
        }
    }

    fun sendPendingIntent(context: Context, pendingIntent: PendingIntent?, extraIntent: Intent?, animSourceView: View): Boolean {
        if (pendingIntent == null) {
            return false
        }
        // Only Marshmallow and later send with the caller's context, extra intent and clip-reveal
        // options; older versions call plain send(), which drops both the extra intent and the
        // animation.
        if (SdkVersionFlags.isAtLeastMarshmallow) {
            try {
                pendingIntent.send(context, 0, extraIntent, null, null, null,
                    ViewAnimations.makeClipRevealOptions(animSourceView))
            } catch (e: PendingIntent.CanceledException) {
                return false
            }

        } else {
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                return false
            }

        }
        // True means the send was handed off; a null or cancelled PendingIntent gives false.
        return true
    }

    fun sendPendingIntentWithOptions(
        context: Context,
        animSourceView: View,
        pendingIntent: PendingIntent?,
        extraIntent: Intent? = null
    ): Boolean {
        // Same behavior as sendPendingIntent, with extraIntent optional and the View passed before
        // the PendingIntent.
        if (pendingIntent == null) {
            return false
        }
        try {
            if (SdkVersionFlags.isAtLeastMarshmallow) {
                pendingIntent.send(context, 0, extraIntent, null, null, null,
                    ViewAnimations.makeClipRevealOptions(animSourceView))
            } else {
                pendingIntent.send()
            }
            return true
        } catch (e: PendingIntent.CanceledException) {
            return false
        }

    }

    fun startHomeWithAnimation(context: Context) {
        // setPackage limits resolution to this app's own home activity, and the options give no
        // enter animation and a fade-out exit.
        context.startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.packageName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeCustomAnimation(context, 0, android.R.anim.fade_out).toBundle()
        )
    }

    fun startActivityFromView(context: Context, intent: Intent, animSourceView: View) {
        // Always routes through the chooser, with a clip-reveal animation taken from the given
        // View.
        startChooser(context, intent, ViewAnimations.makeClipRevealOptions(animSourceView))
    }

    fun startChooser(
        context: Context,
        intent: Intent,
        options: Bundle? = ViewAnimations.makeSlideInBottomOptions(context),
        withTaskFlags: Boolean = true
    ) {
        try {
            // The chooser has a null title; only ActivityNotFoundException is handled, so other
            // startActivity failures reach the caller.
            val chooserIntent = Intent.createChooser(intent, null)
            chooserIntent.addTaskFlags(withTaskFlags)
            context.startActivity(chooserIntent, options)
        } catch (ignored: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
        }

    }

    fun vibrate(context: Context): Boolean {
        // Returns false without vibrating when system settings turn haptics off or the device has
        // no vibrator.
        if (!isHapticFeedbackEnabled(context)) {
            return false
        }

        val vibrator = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        if (!vibrator.hasVibrator()) {
            return false
        } else if (SdkVersionFlags.isAtLeastAndroid10) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else if (SdkVersionFlags.isAtLeastOreo) {
            // Pattern 0, 10, 20, 30 alternates off and on: no wait, 10 ms on, 20 ms off, 30 ms on;
            // -1 means no repeat.
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 10, 20, 30), -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(30)
        }

        return true
    }

    fun renderWidgetPreview(
        coreComponent: CoreComponent,
        activity: Activity,
        widgetPreview: RemoteViews,
        appWidgetInfo: AppWidgetProviderInfo,
        maxWidth: Int
    ): Bitmap? {
        // The provider's minimum size is the exact measure spec, so the preview lays out at
        // minWidth by minHeight.
        val widgetSize = Point(appWidgetInfo.minWidth, appWidgetInfo.minHeight)
        val previewWidth: Int = widgetSize.x
        val previewHeight: Int = widgetSize.y

        val previewView: View
        val measuredWidth: Int
        val measuredHeight: Int
        try {
            // Inflating, measuring or laying out the RemoteViews can throw; any failure makes the
            // method return null.
            previewView = widgetPreview.apply(activity, FrameLayout(activity))
            previewView.measure(
                View.MeasureSpec.makeMeasureSpec(previewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(previewHeight, View.MeasureSpec.EXACTLY))
            measuredWidth = previewView.measuredWidth
            measuredHeight = previewView.measuredHeight
            previewView.layout(0, 0, measuredWidth, measuredHeight)
        } catch (ignored: Exception) {
            return null
        }

        val scale: Float
        val scaledWidth: Int
        val scaledHeight: Int
        // A maxWidth below 1 means no limit, and measuredWidth - 1 < maxWidth means the width
        // already fits; otherwise the bitmap shrinks to maxWidth keeping the aspect, e.g. 400x300
        // with maxWidth 200 gives scale 0.5 and a 200x150 bitmap.
        if (maxWidth < 1 || measuredWidth - 1 < maxWidth) {
            scale = 1.0f
            scaledWidth = measuredWidth
            scaledHeight = measuredHeight
        } else {
            scale = maxWidth.toFloat() / measuredWidth.toFloat()
            scaledWidth = maxWidth
            scaledHeight = (measuredHeight.toFloat() * scale).toInt()
        }
        val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        previewView.draw(canvas)
        // Detaches the bitmap from the canvas once drawing is done.
        canvas.setBitmap(null)
        return bitmap
    }

    /**
     * mutableList must be sorted by comparator for binarySearch to work; each entry in elements
     * removes at most one matching item, and entries not found are skipped.
     */
    fun <T> removeAllSorted(mutableList: MutableList<T>, elements: List<T>, comparator: Comparator<in T>) {
        for (t in elements) {
            val index = Collections.binarySearch(mutableList, t, comparator)
            if (index >= 0) {
                mutableList.removeAt(index)
            }
        }
    }

    fun <T> lazy(initializer: () -> T): Lazy<T> {
        // NONE mode adds no synchronization, so the value must be read from one thread only.
        return lazy(LazyThreadSafetyMode.NONE, initializer)
    }

    suspend fun <T> retryExponentialBackoff(
        maxAttempts: Int,
        initialDelayMillis: Long,
        maxDelayMillis: Long,
        retryOn: (e: Exception) -> Boolean,
        block: suspend (i: Int) -> T
    ): T? {
        var currentDelay = initialDelayMillis
        // Runs maxAttempts - 1 guarded tries; with maxAttempts of 1 or less the loop is skipped
        // and block runs once with index maxAttempts - 1.
        repeat(maxAttempts - 1) {
            try {
                return block(it)
            } catch (e: Exception) {
                // An exception that retryOn rejects stops retrying at once and gives null.
                if (!retryOn(e)) return null
            }
            delay(currentDelay)
            // The delay doubles after each failed try and stops at maxDelayMillis, e.g. 500, 1000,
            // 2000 ms up to the cap.
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelayMillis)
        }
        return try {
            block(maxAttempts - 1)
        } catch (e: Exception) {
            // On the final try retryOn is still called on the exception, but its result is ignored
            // and null is returned.
            retryOn(e)
            null
        }
    }

    suspend fun <T> retryBillingOperation(
        maxAttempts: Int = Int.MAX_VALUE, // retry for a while by default
        initialDelayMillis: Long = 500,
        maxDelayMillis: Long = 64000,
        block: suspend (Int) -> T
    ) {
        var currentDelay = initialDelayMillis
        // Only BRException triggers a retry; any other exception ends the loop and reaches the
        // caller, and success returns without a value.
        repeat(maxAttempts - 1) {
            try {
                block(it)
                return
            } catch (_: BRException) {
                // Ignore
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelayMillis)
        }
        // The last attempt also swallows BRException, so the method completes normally even if
        // every attempt failed.
        try {
            block(maxAttempts - 1)
        } catch (_: BRException) {
            // Ignore
        }
    }
}
