/*
 * Mirrors the system's active notifications into a NotificationGroupStore and a
 * MediaSessionTracker, and reports changes to the one NotificationCallback held in the companion
 * object. Posts and removals are buffered by key in pendingNotifications and applied together by
 * flushRunnable 250 ms after the first of them. An event of the other direction (a post after
 * removals, or the reverse) first flushes the older batch. Removals that carry a reason also
 * update the matching item's count and time and reach the callback through a separate batch list.
 * On Nougat and later each system callback does its work inline; earlier it is posted to the
 * main-looper handler, where it queues behind the setup that onCreate also posts there.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import app.launcher.FeatureFlags
import app.launcher.PackageUser
import app.launcher.logError
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

class NotificationListener : NotificationListenerService(),
        MediaSessionManager.OnActiveSessionsChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Direction of the batch now held in pendingNotifications; null means nothing is buffered and
     * no flush is scheduled.
     */
    enum class UpdateState { POSTED, REMOVED }

    val handler = Handler(Looper.getMainLooper())

    /**
     * Static hand-off between the service, which the system creates, and the callback owner, which
     * may register before or after the service connects.
     */
    companion object ListenerAccessor {

        private var callback: NotificationCallback? = null
        private var instance: NotificationListener? = null

        fun setInstance(instance: NotificationListener?) {
            ListenerAccessor.instance = instance
        }
        fun setCallback(callback: NotificationCallback?) {
            ListenerAccessor.callback = callback
        }
        fun getInstance(): NotificationListener? = instance
        fun getComponentName(context: Context) = ComponentName(context, NotificationListener::class.java)
        fun getCallback(): NotificationCallback? = callback
        // If the service is already connected the callback is bound at once; otherwise
        // onListenerConnected binds the stored callback later.
        fun attach(cb: NotificationCallback){
            setCallback(cb)
            getInstance()?.bindCallback(cb)
        }
        fun detach(){
            setCallback(null)
            getInstance()?.detachCallbacks()
        }

        // getRanking fills the passed ranking in place and returns whether the key was found, and
        // a null map gives false, so callers read ranking only after a true result.
        fun matchesRanking(
                notification: StatusBarNotification,
                map: RankingMap?,
                ranking: Ranking
        ) = map?.getRanking(notification.key, ranking) ?: false
    }

    val store = NotificationGroupStore()

    lateinit var preferences: SharedPreferences
    /**
     * Single reused holder; each fill by getRanking is read right after by
     * NotificationRankingInfo, so no other fill may come between the two.
     */
    private var ranking: Ranking = Ranking()
    private lateinit var context: Context
    private lateinit var filter: LowPriorityBatcher
    lateinit var controller: MediaSessionTracker
    private var pendingUpdate: UpdateState? = null
    private var rankingsPending = false
    /**
     * Starts true, but onCreate replaces it with the dots preference, which defaults to false.
     */
    private var enabled = true
    private var connected = false
    /**
     * Last map seen from a post or a ranking update; a post without a map keeps the previous one.
     */
    private var rankingMap: RankingMap? = null

    private val extractor = PackageUser()
    /**
     * Entries whose count changed on removal, kept here until a callback exists to receive them.
     */
    private val pendingBatch = mutableListOf<NotificationItem>()
    /**
     * Keyed by notification key, so repeated events for one key within a batch keep only the
     * latest notification.
     */
    private val pendingNotifications = mutableMapOf<String, StatusBarNotification>()

    interface NotificationCallback: NotificationGroupStore.GroupListener, MediaSessionTracker.SessionCallback {
        fun onStoreUpdated(store: NotificationGroupStore)
        fun onBatchReady(list: List<NotificationItem>)
    }

    private fun handleRemoved(notification: StatusBarNotification?, reason: Int?) {
        if(notification == null)return

        if(SdkVersionFlags.isAtLeastNougat){
            // A pending post batch is applied first, so a post and a later removal of the same key
            // take effect in that order.
            if(pendingUpdate == UpdateState.POSTED)flushPending()
            // Runs before the removal joins the batch, while the item is still in the store for
            // findEntry to find.
            if(reason != null)enqueueEntry(notification, reason)
            // Only the first event of an empty batch schedules the 250 ms flush; later ones just
            // join it.
            if(pendingNotifications.isEmpty()){
                pendingUpdate = UpdateState.REMOVED
                handler.postDelayed(flushRunnable, 250L)
            }
            pendingNotifications[notification.key] = notification
        }else{
            handler.post {
                if (pendingUpdate == UpdateState.POSTED) flushPending()
                if (reason != null) enqueueEntry(notification, reason)
                if (pendingNotifications.isEmpty()) {
                    pendingUpdate = UpdateState.REMOVED
                    handler.postDelayed(flushRunnable, 250L)
                }
                pendingNotifications[notification.key] = notification
            }
        }
    }

    private fun detachCallbacks() {
        store.setListener(null)
        controller.setCallback(null)
    }

    private fun findEntry(
            notification: StatusBarNotification
    ): NotificationItem? {
        // The single extractor is refilled from the notification to look up its group; the key's
        // hash is computed once and passed to each hasKey check.
        extractor.updateFrom(notification)
        val group = store.getGroup(extractor)
        if(group != null){
            val key = notification.key
            val keyHash = key.hashCode()
            group.items.forEach {
                if(it.hasKey(key, keyHash))return it
            }
        }
        return null
    }

    private fun dispatchEntry(m: NotificationItem) {
        if (!enabled) return
        // When the batcher accepts the item, it is neither stored nor reported to the media
        // tracker.
        if (filter.trySnooze(m)) return
        store.add(m)
        controller.onActiveNotificationChanged(m, true)
    }

    private fun postToController(m: NotificationItem) {
        if (!enabled) return
        store.remove(m)
        controller.onActiveNotificationChanged(m, false)
    }

    private fun bindCallback(cb: NotificationCallback) {
        store.setListener(cb)
        controller.setCallback(cb)
        // Applies a ranking update that arrived while no callback was set, then delivers the batch
        // collected meanwhile.
        applyRankingUpdate()
        if (pendingBatch.isNotEmpty()) flushBatch(cb)
    }

    private fun handlePosted(notification: StatusBarNotification, map: RankingMap?) {
        map?.let { rankingMap = it }
        // Same direction rule as for removals: buffered removals are applied before a post starts
        // a new batch.
        if (pendingUpdate == UpdateState.REMOVED) flushPending()
        if (pendingNotifications.isEmpty()) {
            pendingUpdate = UpdateState.POSTED
            handler.postDelayed(flushRunnable, 250L)
        }
        pendingNotifications[notification.key] = notification
    }
    private fun handlePostedNotification(notification: StatusBarNotification?, map: RankingMap?) {
        if(notification == null)return

        if(SdkVersionFlags.isAtLeastNougat){
            handlePosted(notification, map)
        }else{
            handler.post { handlePosted(notification, map) }
        }
    }

    private fun enqueueEntry(notification: StatusBarNotification, reason: Int) {
        if (!FeatureFlags.notificationDots.isEnabled){
            return
        }
        // Only notifications already in the store count; an unknown key is ignored.
        val entry = findEntry(notification) ?: return
        entry.onCountChanged(reason)
        entry.onTimeChanged(System.currentTimeMillis())
        pendingBatch.add(entry)
        // Without a callback the entry stays in pendingBatch until bindCallback.
        callback?.let { flushBatch(it) }
    }

    /**
     * Returns the first item of the same group whose isGrouped() is true, but only when m is the
     * group's only ungrouped member: items [S grouped, m] give S, while [S, m, n] with n also
     * ungrouped in that group give null. A missing store group or one with a single item gives
     * null.
     */
    private fun findGroupHead(
            m: NotificationItem
    ): NotificationItem? {
        val group = store.getGroup(m.packageUser)
        if(group == null || group.items.size == 1)return null

        var summary: NotificationItem? = null
        for (items in group.items){
            if(m.group == items.group){
                if(items.isGrouped())summary = summary ?: items
                else if(m == items)continue
                else return null
            }
        }

        return summary
    }

    private fun applyRankingUpdate() {
        // Runs only while a ranking update is waiting and dots are enabled; pending posts are
        // flushed first so they are compared as well.
        if(!rankingsPending || !enabled)return
        flushPending()
        // A missing map returns early and leaves rankingsPending set for a later call.
        val map = rankingMap ?: return

        val updated = mutableListOf<NotificationItem>()
        for (group in store.groups){
            for (item in group.items){
                if(!map.getRanking(item.getKey(), ranking))continue
                val channel = NotificationRankingInfo(item.statusBarNotification, ranking)
                // Unchanged ranking info is skipped; changed items are rebuilt with the new info
                // and re-added through dispatchEntry.
                if(item.channel == channel)continue
                val updatedItem = NotificationItem(item, channel)
                updated.add(updatedItem)
            }
        }

        updated.forEach { dispatchEntry(it) }
        rankingsPending = false
    }

    /**
     * Cancels the scheduled run and applies the batch now, so the caller sees an up-to-date store;
     * does nothing when no batch is buffered.
     */
    private fun flushPending() {
        if(pendingUpdate == null)return
        handler.removeCallbacks(flushRunnable)
        flushRunnable.run()
    }

    private fun flushBatch(cb: NotificationCallback) {
        // A copy is passed, so clearing the list afterwards does not empty what the callback
        // received.
        cb.onBatchReady(ArrayList(pendingBatch))
        pendingBatch.clear()
    }

    // Applies the posts or removals collected during the delay, then resets the batch.
    private val flushRunnable = Runnable {
        when(pendingUpdate){
            UpdateState.POSTED -> pendingNotifications.values.forEach {
                // Posts with no ranking in the map are dropped, which includes every post while no
                // map has been seen yet.
                if(!matchesRanking(it, rankingMap, ranking))return@forEach
                val nri = NotificationRankingInfo(it, ranking)

                val item = NotificationItem(
                        context = context,
                        statusBarNotification = it,
                        channel = nri
                )
                // Items are built even while disconnected, but only stored when connected.
                if (connected) {
                    dispatchEntry(item)
                }
            }
            UpdateState.REMOVED -> pendingNotifications.values.forEach {
                if (connected) {
                    val entry = findEntry(it)
                    if(entry != null)postToController(entry)
                }
            }
            null -> throw SwitchCaseException(null as String?)
        }

        pendingUpdate = null
        pendingNotifications.clear()
    }

    fun dismissEntry(itemToDismiss: NotificationItem): Boolean {
        // Buffered events are applied first so the item and its group reflect the latest state.
        flushPending()
        try {
            // For an ungrouped item inside a named group whose only ungrouped member it is, the
            // group head found by findGroupHead is cancelled as well.
            if (!itemToDismiss.isGrouped() && itemToDismiss.group != null) {
                val groupHead = findGroupHead(itemToDismiss)
                if(groupHead != null)cancelNotification(groupHead.getKey())
            }
            cancelNotification(itemToDismiss.getKey())
        } catch (e: Exception) {
            // When cancelling throws, the item is still removed locally; the method returns true
            // in either case.
            postToController(itemToDismiss)
            e.logError()
        }

        return true
    }

    /**
     * SecurityException and OutOfMemoryError give null silently; any other exception is logged
     * before null is returned.
     */
    private fun getActiveNotificationsSafe(): Array<StatusBarNotification>? {
        try {
            return activeNotifications
        } catch (e: SecurityException) {
        } catch (e: OutOfMemoryError) {
        } catch (e: Exception) {
            e.logError()
        }

        return null
    }

    fun matchesRanking(notification: StatusBarNotification, ranking: Ranking)
        = matchesRanking(notification, getCurrentRanking(), ranking)

    /**
     * Empties the store and, when enabled, feeds every active notification back through
     * handlePosted on the calling thread, so they reappear after the 250 ms delay or at the next
     * flush rather than at once.
     */
    fun reloadActiveNotifications() {
        flushPending()
        store.flushAll()
        if (!enabled) return

        val statusBarNotifs = getActiveNotificationsSafe()
        if(statusBarNotifs != null){
            val currentRanking = getCurrentRanking()
            statusBarNotifs.forEach {
                handlePosted(it, currentRanking)
            }
        }
    }

    /**
     * The collector runs on Dispatchers.Default over a snapshot of the group's items passed in an
     * AtomicReference. The store may change meanwhile, so the group is read again afterwards and
     * only returned entries still in it are re-added and reported.
     */
    suspend fun addCustomSmartActions(packageUser: PackageUser){
        val itemsRef = AtomicReference<ArrayList<NotificationItem>?>()
        val group = store.getGroup(packageUser) ?: return
        val items = group.items
        itemsRef.set(ArrayList(items))

        val actions = withContext(Dispatchers.Default, CustomSmartActionsCollector(itemsRef))

        if(actions.isEmpty())return

        val currentItems = store.getGroup(packageUser)?.items ?: return
        if (!enabled) return
        for (entry in actions) {
            if(entry in currentItems){
                store.add(entry)
                controller.onActiveNotificationChanged(entry, true)
            }
        }
    }

    override fun onActiveSessionsChanged(mediaControllers: MutableList<MediaController>?) {
        if(SdkVersionFlags.isAtLeastNougat){
            flushPending()
            // A null list is passed on as an empty list.
            controller.setControllers(mediaControllers ?: emptyList())
        }else{
            handler.post {
                flushPending()
                controller.setControllers(mediaControllers ?: emptyList())
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Before Nougat the setup runs in a posted block, so the lateinit fields stay unset until
        // it runs; callbacks later posted to the same handler run after it.
        if(SdkVersionFlags.isAtLeastNougat){
            context = applicationContext
            preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            preferences.registerOnSharedPreferenceChangeListener(this)
            enabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
            controller = MediaSessionTracker(this)
            filter = LowPriorityBatcher(this)
        }else{
            handler.post {
                context = applicationContext
                preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                preferences.registerOnSharedPreferenceChangeListener(this)
                enabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
                controller = MediaSessionTracker(this)
                filter = LowPriorityBatcher(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if(SdkVersionFlags.isAtLeastNougat){
            preferences.unregisterOnSharedPreferenceChangeListener(this)
            filter.release()
        }else handler.post {
            preferences.unregisterOnSharedPreferenceChangeListener(this)
            filter.release()
        }
    }

    /**
     * connected is set before the reload so the notifications it buffers are stored when flushed;
     * the callback receives the store before being bound.
     */
    override fun onListenerConnected() {
        super.onListenerConnected()
        if(SdkVersionFlags.isAtLeastNougat){
            setInstance(this)
            connected = true
            controller.onStart()
            reloadActiveNotifications()
            getCallback()?.let {
                it.onStoreUpdated(store)
                bindCallback(it)
            }
        }else handler.post {
            setInstance(this)
            connected = true
            controller.onStart()
            reloadActiveNotifications()
            getCallback()?.let{
                it.onStoreUpdated(store)
                bindCallback(it)
            }
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        if(SdkVersionFlags.isAtLeastNougat){
            // Buffered events are applied while still connected, then the store is emptied and
            // media tracking stops.
            flushPending()
            setInstance(null)
            connected = false
            store.flushAll()
            controller.stop()
        }else handler.post {
            flushPending()
            setInstance(null)
            connected = false
            store.flushAll()
            controller.stop()
        }
    }

    /**
     * Without a map the flush relies on the last map stored.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) = handlePostedNotification(sbn, null)
    override fun onNotificationPosted(sbn: StatusBarNotification?, map: RankingMap?)
            = handlePostedNotification(sbn, map)
    /**
     * With no callback registered the update only stays pending, and bindCallback applies it
     * later.
     */
    override fun onNotificationRankingUpdate(map: RankingMap?) {
        super.onNotificationRankingUpdate(map)
        map ?: return
        if(SdkVersionFlags.isAtLeastNougat){
            rankingMap = map
            rankingsPending = true
            if (getCallback() != null) {
                applyRankingUpdate()
            }
        }else{
            handler.post {
                rankingMap = map
                rankingsPending = true
                if (getCallback() != null) {
                    applyRankingUpdate()
                }
            }
        }
    }

    /**
     * Only the overload with a reason updates counts; this one and the next pass null, and
     * removals never use the map.
     */
    override fun onNotificationRemoved(notification: StatusBarNotification?)
            = handleRemoved(notification, null)
    override fun onNotificationRemoved(notification: StatusBarNotification?, map: RankingMap?)
            = handleRemoved(notification, null)
    override fun onNotificationRemoved(notification: StatusBarNotification?, map: RankingMap?, reason: Int)
            = handleRemoved(notification, reason)

    /**
     * The value is read through the preferences field rather than the passed instance, then a
     * reload makes the store match the new setting.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key){
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                enabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
                reloadActiveNotifications()
            }
        }
    }
}
