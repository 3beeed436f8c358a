/*
 * Checks and requests Android runtime permissions and opens this launcher's system settings page.
 * requestPermission returns at once if the permission is already granted. Otherwise it registers a
 * one-shot listener on the ActivityEventHub, asks each activity it reaches to request the
 * permission with a fixed request code, and suspends until a matching result arrives or ten
 * seconds pass. The listener is removed when a result arrives or the wait is cancelled.
 * registerPermissionRequest instead shows a rationale dialog through the CoreComponent's dialog
 * manager.
 */
package app.launcher

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class PermissionManager(
    private val context: Context,
    internal val registry: ActivityEventHub,

    ) {
    companion object {
        /**
         * The same code is used to send the request and to match its result, so results carrying
         * any other request code are ignored by the listener.
         */
        private const val PERMISSION_REQUEST_CODE = 5406
    }

    /**
     * 检查是否已授予权限。
     */
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 兼容地请求权限。
     */
    internal fun Activity.requestPermissionCompat(
        permission: String,
        requestCode: Int
    ) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    /**
     * 显示权限请求界面。
     */
    fun registerPermissionRequest(
        manager: CoreComponent,
        permission: String,
        requestCode: Int
    ) {
        manager.dialogManager.show(false, PermissionRationaleLambda(this, requestCode, permission))
    }

    /**
     * 检查设备是否有电话功能。
     */
    fun hasTelephony(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    /**
     * 检查是否有日历权限。
     */
    fun hasCalendarPermission(): Boolean {
        return hasPermission(Manifest.permission.READ_CALENDAR)
    }

    /**
     * 检查是否有位置权限。
     */
    fun hasLocationPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * 启动应用设置。
     */
    internal fun launchAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", "dralalio.launcher", null))
        intent.addTaskFlags()
        intent.sourceBounds = null
        // If the clip-reveal options come back null, default options built from the context are
        // used.
        val options = ViewAnimations.makeClipRevealOptions(null)
            ?: ViewAnimations.makeDefaultOptions(context)
        // A missing settings activity or any other launch failure is reported through
        // ErrorReporter instead of being thrown to the caller.
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        } catch (e: Exception) {
            ErrorReporter.showError(context, e)
        }
    }

    /**
     * 请求权限并返回结果。
     */
    suspend fun requestPermission(permission: String): PermissionState {
        if (hasPermission(permission)) {
            return PermissionState.GRANTED
        }

        // The limit is 10,000 ms. When it passes, the block yields null, and the elvis at the end
        // turns that into DENIED_ONCE.
        return withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine { continuation ->
                val listener = object : ActivityEventHub.ActivityListener {
                    override fun onPermissionResult(
                        activity: Activity,
                        requestCode: Int,
                        permission: String,
                        granted: Boolean
                    ): Boolean {
                        // Returns true only for its own request code and false for any other code.
                        if (requestCode == PERMISSION_REQUEST_CODE) {
                            // The listener is removed before resuming, so a later result with the
                            // same code cannot resume the continuation a second time.
                            registry.removeListener(this)
                            val permissionState = when {
                                granted -> PermissionState.GRANTED

                                // A denial counts as DENIED_ONCE only on Marshmallow or later when
                                // the activity would still show a rationale. A denial on an older
                                // SDK, or with no rationale shown, gives DENIED_FOREVER.
                                SdkVersionFlags.isAtLeastMarshmallow && activity.shouldShowRequestPermissionRationale(
                                    permission
                                ) -> PermissionState.DENIED_ONCE

                                else -> PermissionState.DENIED_FOREVER
                            }
                            continuation.resume(permissionState)
                            return true
                        }
                        return false
                    }

                    override fun onActivityResult(
                        activity: Activity,
                        requestCode: Int,
                        resultCode: Int,
                        data: Intent?
                    ) = false
                }

                registry.addListener(listener)
                // Cancellation, including the timeout above, also unregisters the listener.
                continuation.invokeOnCancellation { registry.removeListener(listener) }
                // Activities whose reference has been cleared are skipped. The first matching
                // result resumes the call and removes the listener.
                registry.notifyActivities { activity ->
                    activity.get()?.requestPermissionCompat(permission, PERMISSION_REQUEST_CODE)
                }
            }
        } ?: PermissionState.DENIED_ONCE
    }


}
