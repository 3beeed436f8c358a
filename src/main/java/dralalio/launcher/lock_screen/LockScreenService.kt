/*
 * Keeps the running accessibility service reachable through a static instance, set on connect and
 * cleared on destroy. Callers lock the screen through it; null means the system is not running the
 * service.
 */
package dralalio.launcher.lock_screen

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** The accessibility service that locks the screen (API 28+), reachable while the system runs it. */
class LockScreenService : AccessibilityService() {

    override fun onServiceConnected() {
        instance = this
    }

    override fun onDestroy() {
        // Clears the instance only when it is this object, so a newer connected instance is not
        // dropped.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    fun lockScreen(): Boolean = performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)

    companion object {
        private var instance: LockScreenService? = null

        fun getInstance(): LockScreenService? = instance
    }
}
