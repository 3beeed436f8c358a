package app.launcher

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Listens for an activity result. On any result the listener removes itself from the hub and
 * resumes the continuation with whether the request code was 5403.
 *
 * @param hub hub containing list of listeners
 * @param continuation continuation to resume with request result boolean data
 */
class PermissionResultListener(
    private val hub: ActivityEventHub,
    private val continuation: CancellableContinuation<Boolean>
) : ActivityEventHub.ActivityListener {

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Any result ends the wait; true only for request code 5403, ignoring resultCode and data.
        val hasPermission = requestCode == 5403
        // Removed before resuming so later results cannot reach this listener and resume twice.
        hub.removeListener(this)
        continuation.resume(hasPermission)

        return hasPermission
    }

    /**
     * Permission results are left to other listeners.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }
}
