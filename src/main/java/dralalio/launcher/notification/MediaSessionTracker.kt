/*
 * Tracks which of the system's active media sessions has a matching media notification in the
 * listener's store, and reports the chosen session through a callback. onStart registers for
 * session-list changes and loads the current list. Both new controller lists and notification
 * posts or removals lead to setActiveSession, which either calls the callback or marks a pending
 * change to deliver once setCallback attaches one. A newly chosen session gets a fresh id from a
 * counter, while a refreshed notification for the same session keeps its id. stop unregisters and
 * clears the state.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Process
import android.os.UserHandle
import app.launcher.PackageUser

class MediaSessionTracker(private val listener: NotificationListener) {

    interface SessionCallback {
        fun onSessionChanged(session: ActiveSession?)
    }

    /**
     * The id lets a receiver tell a newly chosen session from an updated notification for the same
     * one.
     */
    class ActiveSession(
        val controller: MediaController,
        val id: Int,
        val notification: NotificationItem
    )

    var activeSession: ActiveSession? = null
        private set

    private var sessionCounter = 0
    private var activeNotification: NotificationItem? = null

    private var callback: SessionCallback? = null
    // Set when the session changed while no callback was attached, so the next callback gets it.
    private var pendingNotify = false

    private var sessionManager: MediaSessionManager? = listener.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?
    private var controllers: List<MediaController> = emptyList()
    private val componentName = ComponentName(listener.packageName, listener::class.java.name)
    private val userHandle: UserHandle = Process.myUserHandle()

    /**
     * Controllers are checked in list order, and the first whose package, under the current user,
     * has a media item in its store group wins. With controllers [A, B] where only B has a media
     * notification, B is chosen with a new id. If no controller matches, the session is cleared.
     */
    private fun selectActiveSession() {
        if (controllers.isNotEmpty()) {
            for (controller in controllers) {
                val key = PackageUser(controller.packageName, userHandle)
                val sb = listener.store.getGroup(key)
                val item = sb?.items?.firstOrNull { it.isMedia() }
                if (item != null) {
                    activeNotification = item
                    setActiveSession(ActiveSession(controller, ++sessionCounter, item))
                    return
                }
            }
        }
        activeNotification = null
        setActiveSession(null)
    }

    // Lists match when every position has the same package and session token.
    private fun sameControllers(a: List<MediaController>, b: List<MediaController>): Boolean {
        if (a.isEmpty() && b.isEmpty()) return true
        if (a.size != b.size) return false
        for (i in a.indices) {
            if (a[i].packageName != b[i].packageName) return false
            if (a[i].sessionToken != b[i].sessionToken) return false
        }
        return true
    }

    /**
     * The callback fires even when the new value equals the old one.
     */
    private fun setActiveSession(session: ActiveSession?) {
        activeSession = session
        val cb = callback
        if (cb != null) {
            cb.onSessionChanged(session)
        } else {
            pendingNotify = true
        }
    }

    /**
     * The current sessions are read right after registering so the list is known before the first
     * change event. Any exception is printed and the controllers stay as they were.
     */
    private fun registerListener() {
        try {
            val sm = sessionManager ?: return
            sm.addOnActiveSessionsChangedListener(listener, componentName, listener.handler)
            val active = sm.getActiveSessions(componentName)
            setControllers(active)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onStart() {
        registerListener()
    }

    /**
     * A newly attached callback gets the current session once if a change happened while none was
     * attached.
     */
    fun setCallback(value: SessionCallback?) {
        callback = value
        val cb = value
        if (cb != null && pendingNotify) {
            cb.onSessionChanged(activeSession)
            pendingNotify = false
        }
    }

    fun setControllers(list: List<MediaController>) {
        // Lists are compared in order, so a reordered list counts as a change and picks a session
        // again with a new id.
        if (sameControllers(controllers, list)) return
        controllers = list
        selectActiveSession()
    }

    fun onActiveNotificationChanged(item: NotificationItem, added: Boolean) {
        val current = activeNotification
        if (added) {
            if (controllers.isEmpty()) return
            // A refreshed copy of the active notification keeps the controller and counter value
            // and only swaps the item.
            if (current != null && item.isSameNotification(current)) {
                activeNotification = item
                val session = activeSession
                if (session != null) {
                    val newSession = ActiveSession(session.controller, sessionCounter, item)
                    setActiveSession(newSession)
                }
                return
            }
            // Any other media notification whose package matches a controller takes over, even if
            // another session is active.
            if (!item.isMedia()) return
            val pkg = item.packageUser.packageName
            for (controller in controllers) {
                if (pkg == controller.packageName) {
                    activeNotification = item
                    val newSession = ActiveSession(controller, ++sessionCounter, item)
                    setActiveSession(newSession)
                    return
                }
            }
        } else if (current != null && current.isDuplicateOf(item)) {
            activeNotification = null
            if (controllers.isNotEmpty()) {
                for (controller in controllers) {
                    val key = PackageUser(controller.packageName, userHandle)
                    val sb = listener.store.getGroup(key)
                    val foundItem = sb?.items?.firstOrNull { it.isMedia() }
                    if (foundItem != null) {
                        activeNotification = foundItem
                        val newSession = ActiveSession(controller, ++sessionCounter, foundItem)
                        setActiveSession(newSession)
                        return
                    }
                }
            }
            setActiveSession(null)
        }
    }

    fun getSelectedSession(): ActiveSession? {
        return activeSession
    }

    fun stop() {
        sessionManager?.removeOnActiveSessionsChangedListener(listener)
        activeNotification = null
        // Clearing happens while controllers are still set. With no callback attached, this leaves
        // a pending change.
        setActiveSession(null)
        controllers = emptyList()
    }
}

typealias SessionTracker = MediaSessionTracker
