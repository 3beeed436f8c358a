/*
 * Carries events between activities and other launcher parts. Two shared flows deliver recreate
 * and launch actions, and a state flow holds a busy flag. A listener list receives the activity
 * and permission results passed to the dispatch methods, and a single-event holder hands callbacks
 * to every activity registered with watchActivity. Listeners only receive results dispatched after
 * addListener.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.SingleLiveEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class ActivityEventHub {
    val registry = ListenerRegistry()
    val settingsSection get() = this

    /**
     * Never fails: with one buffer slot and DROP_OLDEST, a newer action replaces one not yet
     * collected, and with no subscriber the action is dropped.
     */
    fun openAll(action: StatusBarAction) = launchActivity.tryEmit(action)
    /**
     * Keeps the default SUSPEND overflow, so tryEmit returns false while a slow collector holds
     * the one buffer slot.
     */
    val recreateActivity = MutableSharedFlow<RecreateAction>(extraBufferCapacity = 1)
    val launchActivity = MutableSharedFlow<StatusBarAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val busy = MutableStateFlow(false)

    /** The popup's list keeps its touches while a gesture asks for them (BLOCK/ALLOW_TOUCH_INTERCEPTION). */
    val requests get() = launchActivity

    /**
     * Callbacks receive a WeakReference, so each must allow get() to return null.
     */
    private val interactionObservers = SingleLiveEvent<(activity: WeakReference<BaseActivity>) -> Unit>()

    interface ActivityListener {
        fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ): Boolean

        fun onPermissionResult(
            activity: Activity,
            requestCode: Int,
            permission: String,
            granted: Boolean
        ): Boolean
    }

    private val activityListeners = arrayListOf<ActivityListener>()

    fun removeListener(listener: ActivityListener) {
        activityListeners -= listener
    }

    fun dispatchActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Every listener is called, and the Boolean each returns is ignored.
        activityListeners.forEach { listener ->
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    fun dispatchPermissionResult(
        activity: Activity,
        requestCode: Int,
        permission: String,
        granted: Boolean
    ) {
        // Iterates over a copy, so listeners may add or remove listeners during dispatch without
        // changing this pass.
        for (listener in ArrayList(activityListeners)) {
            listener.onPermissionResult(
                activity,
                requestCode,
                permission,
                granted
            )
        }
    }

    // Finishes every observed activity except the home screen.
    fun finishObservedActivityAndTaskTree() {
        // Cleared references are skipped along with HomeActivity.
        notifyActivities { activityReference ->
            activityReference.get()
                ?.takeIf { activity ->
                    activity !is HomeActivity
                }
                ?.finish()
        }
    }

    fun addListener(listener: ActivityListener) {
        // Keeps each listener at most once, so one removeListener call removes it fully.
        if (listener !in activityListeners) {
            activityListeners += listener
        }
    }

    fun watchActivity(activity: BaseActivity) {
        // Each sent callback runs with a new WeakReference to this activity.
        interactionObservers.observe(activity) { report ->
            report(WeakReference(activity))
        }
    }

    /**
     * Alias for notifyActivities; the callback is not added to activityListeners.
     */
    fun register(report: (WeakReference<BaseActivity>) -> Unit) = notifyActivities(report)

    fun notifyActivities(report: (WeakReference<BaseActivity>) -> Unit) {
        interactionObservers.sendValue(report)
    }
}
