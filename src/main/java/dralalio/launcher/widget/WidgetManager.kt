/*
 * Creates, binds, configures, restores and removes app widgets for the launcher's favorites feeds.
 * A request enters through requestCreateWidget, which either finishes at once or stores one
 * PendingRequest. handlePendingRequest then shows the replace dialog, the system bind activity or
 * the provider's configure activity, and onActivityResult picks the stored request back up by
 * request code, possibly chaining a bind into a configure step. Only one request is held at a
 * time, so a newer one overwrites an older one. Finished widgets are written to the database on
 * the IO dispatcher, recorded through an ItemChangeTracker and placed into a feed, while
 * createWidgetView turns stored cells into host views or placeholders.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import app.launcher.ActivityEventHub
import app.launcher.ComponentKey
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import app.launcher.PackageUser
import app.launcher.ScrollbarCallback
import app.launcher.SingletonFeed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.dialog.ActionDialog
import kotlinx.coroutines.CoroutineScope
import app.launcher.logError
import dralalio.launcher.util.EntityException

open class WidgetManager(private val app: LauncherComponent) : ActivityEventHub.ActivityListener, ScrollbarCallback {
    companion object {
        /**
         * These constants are both the PendingRequest.type values and the request codes passed to
         * startActivityForResult, so onActivityResult can route a result back to the stored
         * request.
         */
        private const val REQUEST_CREATE_APPWIDGET = 5397
        private const val REQUEST_BIND_APPWIDGET = 5398
        private const val REQUEST_RECONFIGURE_APPWIDGET = 5401
        private const val REQUEST_REPLACE_FAVORITES = 5399

        /**
         * Returns LauncherWidgetManager on Oreo and later, otherwise this base class.
         */
        fun create(app: LauncherComponent) = if (SdkVersionFlags.isAtLeastOreo) LauncherWidgetManager(app) else WidgetManager(app)
    }

    private val context = app.context
    private val userProfiles = app.userCache
    private val prefs = app.shareModel
    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
    private val widgetHost = BaseModule(app)
    /**
     * Holds at most one in-flight request between launching an activity and receiving its result;
     * it is cleared on every terminal path so stale results are ignored.
     */
    private var pendingRequest: PendingRequest? = null

    init {
        val eventHub = app.activityEventHub
        eventHub.addListener(this)
        // The manager registers itself on both the hub and its registry, so callbacks from either
        // source reach it.
        app.activityEventHub.registry.addListener(this)
    }

    /**
     * Used when no host activity was supplied: each activity the hub hands out gets a chance to
     * run the pending request, and references whose get() returns null are skipped.
     */
    private fun listenForActivity() {
        val hub = app.activityEventHub
        hub.notifyActivities { activityRef ->
            activityRef.get()?.let { activity ->
                handlePendingRequest(activity)
            }
        }
    }

    /**
     * Returns at once when nothing is pending, so repeated notifications after the request was
     * consumed do nothing.
     */
    private fun handlePendingRequest(activity: Activity) {
        val r = pendingRequest ?: return

        when (r.type) {
            REQUEST_CREATE_APPWIDGET -> {
                if (!r.allowConfigure) throw IllegalStateException("widget configuration not allowed")
                // When the configure activity can't be started the request is dropped here; when
                // it starts, the request stays stored until onActivityResult sees
                // REQUEST_CREATE_APPWIDGET.
                val configLaunch = startConfigureActivity(activity, r.appWidgetId, r.type)
                if (!configLaunch) {
                    pendingRequest = null
                }
            }

            REQUEST_RECONFIGURE_APPWIDGET -> {
                if (!r.allowConfigure) throw IllegalStateException("widget configuration not allowed")
                // The request is cleared right after launching, whether or not the launch worked,
                // because a reconfigure result only clears state and needs nothing from it.
                startConfigureActivity(activity, r.appWidgetId, r.type)
                pendingRequest = null
            }

            // The request is cleared before the dialog opens; the dialog's positive button issues
            // a fresh request instead of resuming this one.
            REQUEST_REPLACE_FAVORITES -> {
                pendingRequest = null
                app.dialogManager.show(ReplaceFavoritesDialogAction(r, this, activity))
            }

            // Asks the user through the system bind activity to allow binding this provider,
            // passing the provider's profile so work-profile widgets bind in the right user.
            REQUEST_BIND_APPWIDGET -> {
                val info = r.providerInfo
                val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, r.appWidgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)

                // The request is kept while the bind activity runs and only dropped if no activity
                // can handle the intent.
                try {
                    activity.startActivityForResult(intent, REQUEST_BIND_APPWIDGET)
                } catch(e: ActivityNotFoundException) {
                    ErrorReporter.reportUnknownError(context, e)
                    pendingRequest = null
                }
            }

            else -> throw SwitchCaseException(r.type)
        }
    }

    /**
     * Returns true only when the host launched the configure activity without throwing;
     * requestType becomes its request code, so the result comes back to onActivityResult under the
     * same constant.
     */
    private fun startConfigureActivity(activity: Activity, appWidgetId: Int, requestType: Int): Boolean {
        return try {
            widgetHost.startAppWidgetConfigureActivityForResult(activity, appWidgetId, 0, requestType, null)
            true
        } catch(e: Exception) {
            ErrorReporter.showAppNotAvailable(context)
            false
        }
    }

    /**
     * Last step of every creation path: the id must already be allocated and bound.
     */
    private fun finishWidgetCreation(id: Int,
                                     info: AppWidgetProviderInfo,
                                     callback: ConfigureCallback?,
                                     feed: SingletonFeed) {
        if (id == -1) throw IllegalArgumentException("id invalid")
        // A callback that is not ready aborts silently, leaving the bound id to onActivityResult,
        // which deletes it when the callback isn't ready.
        if (callback != null && !callback.isReady) return

        // Runs completeAddWidget in the component's coroutine scope, which builds and stores the
        // cell and then calls back.
        app.completeAddWidget(feed, info, id, callback)
    }

    /**
     * The time argument is ignored; this callback only turns host listening on, and onStop turns
     * it off again.
     */
    override fun setTimeout(time: Long) {
        setHostListening(true)
    }

    override fun onStop() {
        setHostListening(false)
    }

    private fun setHostListening(value: Boolean) {
        widgetHost.setListening(value)
    }

    /**
     * Picks the label from whether the home favorites feed already holds items, matching the
     * replace dialog that requestCreateWidget shows in that case.
     */
    @StringRes
    fun getAddWidgetStringRes(): Int {
        return if (prefs.favoritesFeed.hasItems) {
            R.string.add_widget_to_feed
        } else {
            R.string.add_widget
        }
    }

    /**
     * With a null user this returns every profile's providers with no TransactionTooLargeException
     * handling; with a user it returns only that profile's providers from the user's package.
     */
    protected open fun getInstalledProviders(user: PackageUser?): List<AppWidgetProviderInfo> {
        if (user == null) {
            // return all widgets from every profile available
            val providers = mutableListOf<AppWidgetProviderInfo>()
            for (handle in app.userCache.users) {
                providers += appWidgetManager.getInstalledProvidersForProfile(handle)
            }
            return providers
        }

        // Example: for package "a.b" the profile's list is walked and every provider whose package
        // isn't "a.b" is removed in place through the iterator.
        val list = appWidgetManager.getInstalledProvidersForProfile(user.user).toMutableList()
        val each = list.listIterator()
        while (each.hasNext()) {
            val info = each.next()
            if (info.provider.packageName != user.packageName) {
                each.remove()
            }
        }
        return list
    }

    /**
     * Same gathering as the null-user case above, but a binder overflow yields an empty list
     * instead of throwing.
     */
    fun getAllInstalledProviders(): List<AppWidgetProviderInfo> {
        return try {
            val providers = mutableListOf<AppWidgetProviderInfo>()
            for (handle in userProfiles.users) {
                providers += appWidgetManager.getInstalledProvidersForProfile(handle)
            }
            providers
        } catch (e: TransactionTooLargeException) {
            // the provider list did not fit into one binder transaction, so show none
            emptyList()
        }
    }

    /**
     * send and queueRequest below hand preview callbacks to the host module; how each is processed
     * lives in BaseModule.
     */
    fun sendPendingRequest(r: BaseModule.WidgetPreviewCallbacks) {
        widgetHost.send(r)
    }

    protected fun getAppWidgetManager(): AppWidgetManager {
        return appWidgetManager
    }

    fun getApp(): LauncherComponent {
        return app
    }

    /**
     * Builds the view for a stored widget cell, first settling its state flags: a restored cell
     * may get a new id bound here, and a cell still carrying state flags gets a DeferredWidgetView
     * placeholder instead of a live view.
     */
    fun createWidgetView(widgetCell: ResizableWidgetCell, viewHolder: WidgetViewHolder): BaseWidget? {
        if (app.context.packageManager.isSafeMode) {
            // If we are in safe mode, we don't want any of our widgets to pop up.
            // Return early here.
            return null
        }

        // Flag 2 means no provider is looked up; flag 1 resolves the provider from the stored
        // component binding, since the stored id may not be valid yet; otherwise the bound id is
        // asked for its info.
        val info = when {
            widgetCell.hasFlag(2) -> null
            widgetCell.hasFlag(1) -> {
                findProvider(widgetCell.binding)
            }
            else -> appWidgetManager.getAppWidgetInfo(widgetCell.widgetId)
        }

        // Only cells with some state flag other than 2 enter the restore handling; a cell whose
        // provider can't be found is dropped by returning null.
        if (!widgetCell.hasFlag(2) && !widgetCell.hasNoStateFlags()) {
            if (info == null) {
                val message = "Removing restored widget: id=${widgetCell.widgetId} belongs to component ${widgetCell.binding}, as the provider is null"
                return null
            }

            if (widgetCell.hasFlag(1)) {
                // flag 16 marks a restore that has already been started
                if (!widgetCell.hasFlag(16)) {
                    // A fresh id is allocated and flag 16 set before binding, so a later call
                    // never allocates again even if the bind below fails.
                    widgetCell.widgetId = widgetHost.allocateAppWidgetId()
                    widgetCell.setFlag(16, true)

                    val isExistingWidget = widgetCell.hasFlag(32)
                    // With flag 32 the saved intent's extras become the bind options; in both
                    // cases the intent and flag 32 are cleared after the attempt.
                    val widgetBundle = if (isExistingWidget) widgetCell.intent?.extras else null
                    val (provider, profile) = widgetCell.binding

                    // A binding without a profile binds in the launcher's own user.
                    val result = appWidgetManager
                        .bindAppWidgetIdIfAllowed(widgetCell.widgetId, profile ?: android.os.Process.myUserHandle(), provider, widgetBundle)

                    // clean up the intent
                    widgetCell.intent = null
                    widgetCell.setFlag(32, value = false)

                    // On success all flags are cleared and flag 4 is set only when the provider
                    // has a configure activity and the widget isn't an existing one; on failure
                    // flags 1 and 16 stay, so the cell keeps showing a placeholder.
                    if (result) {
                        // Since we successfully got the widget ID, let's continue on with
                        // configuring it.
                        widgetCell.clearFlags()
                        if (info.configure != null && !isExistingWidget) {
                            widgetCell.setFlag(4, value = true)
                        }
                    }
                }
            } else if (widgetCell.hasFlag(4) && info.configure == null) {
                // The widget was marked as needing the configuration but the configuration
                // no longer exists. Mark it as ready.
                widgetCell.clearFlags()
            }
        }

        // Example: a restored cell whose bind failed still has flags 1 and 16, so hasNoStateFlags
        // is false and a DeferredWidgetView is returned.
        val widget = when {
            // Already rebinded widget, just return the view
            widgetCell.hasNoStateFlags() -> {
                // A ready cell whose provider has vanished is removed later through the view's
                // message queue, and nothing is shown now.
                val appWidgetProviderInfo = info ?: run {
                    viewHolder.contentView.post { removeWidget(widgetCell) }
                    return null
                }

                widgetCell.applyProviderInfo(appWidgetProviderInfo)
                // The provider info is copied into the cell before inflation; a null from the host
                // also yields no view.
                widgetHost.inflateWidget(context, widgetCell.widgetId, appWidgetProviderInfo) ?: return null
            }
            else -> DeferredWidgetView(app)
        }

        // Every returned view, live or placeholder, carries its cell as tag and the holder, with
        // padding reset to zero.
        widget.visibility = View.VISIBLE
        widget.isFocusable = true
        widget.tag = widgetCell
        widget.setWidgetViewHolder(viewHolder)
        widget.setPadding(0, 0, 0, 0)

        return widget
    }

    fun startListening() {
        widgetHost.startListening()
    }

    /**
     * Searches only the providers of the binding's package in the binding's user and returns the
     * first whose component equals the binding's; null when none matches.
     */
    fun findProvider(binding: ComponentKey): AppWidgetProviderInfo? {
        val providers: List<AppWidgetProviderInfo> = getInstalledProviders(PackageUser(binding.componentName.packageName, binding.user))
        for (provider in providers) {
            if (binding.componentName == provider.provider) return provider
        }
        return null
    }

    /**
     * Launches the suspend overload of requestCreateWidget for the item, so the target feed may be
     * created on the IO dispatcher first.
     */
    fun refreshWidget(info: AppWidgetProviderInfo, item: ItemInfo) {
        app.launch { requestCreateWidget(item, info) }
    }

    fun queueRequest(r: BaseModule.WidgetPreviewCallbacks) {
        widgetHost.enqueue(r)
    }

    /**
     * Applies the new alignment to the home feed's current widget cell in memory and refreshes the
     * adapter before persisting; non-widget cells and an unchanged value are skipped.
     */
    fun updateHomeWidgetAlignment(alignment: Int) {
        val cell = prefs.favoritesFeed.current
        if (cell !is ResizableWidgetCell) {
            return
        }

        if (cell.alignMode == alignment) {
            return
        }

        cell.alignMode = alignment
        app.modelManager.getAdapter().notifyDataSetChanged()

        // The database write runs on IO after the UI already shows the change; a failure is only
        // reported, and the in-memory value is not rolled back.
        app.launch {
            withContext(Dispatchers.IO) {
                try {
                    app.database.widgetDao()
                        .updateAlignment(cell.info.id, alignment)
                } catch (e: Exception) {
                    ErrorReporter.reportException(e)
                }
            }
        }
    }

    /** A pin request's widget (AddItemActivity): created in [feed] from [activity], [options] going with the bind. */
    fun startWidgetCreation(info: AppWidgetProviderInfo, feed: SingletonFeed, allowConfigure: Boolean, activity: Activity, options: Bundle?, callback: ConfigureCallback) =
        requestCreateWidget(info, feed, allowConfigure, callback = callback, widgetCreationBundle = options, hostActivity = activity)

    /**
     * Decides the first step of a creation: ask to replace the feed's content, bind and finish at
     * once, bind then configure, or ask the user to allow binding.
     */
    fun requestCreateWidget(
        info: AppWidgetProviderInfo,
        feed: SingletonFeed,
        allowConfigure: Boolean = true,
        replaceFeed: Boolean = true,
        callback: ConfigureCallback? = null,
        widgetCreationBundle: Bundle? = null,
        hostActivity: Activity? = null
    ) {
        // An existing request is only reported, not cancelled; it is overwritten further down
        // unless the callback check returns first.
        if (pendingRequest != null) {
            ErrorReporter.reportException(java.lang.RuntimeException("old pending request got thrown away"))
        }

        // A callback that is not ready stops the request before any id is allocated.
        if (callback != null && !callback.isReady) {
            return
        }

        val feedHasCurrent = feed.hasItems

        // With replaceFeed and a non-empty feed no id is allocated yet, so the request keeps the
        // default id -1; the dialog later calls back with replaceFeed false, which skips this
        // branch.
        val request = if (replaceFeed && feedHasCurrent) {
            PendingRequest(
                REQUEST_REPLACE_FAVORITES, providerInfo = info,
                callback = callback, allowConfigure = allowConfigure, options = feed
            )
        } else {
            val provider = info.provider
            val id = widgetHost.allocateAppWidgetId()

            val r: PendingRequest
            // A true result means the launcher may bind without asking: the widget then finishes
            // immediately unless configuration is both allowed and offered by the provider.
            if (appWidgetManager.bindAppWidgetIdIfAllowed(id, provider, widgetCreationBundle)) {
                if (allowConfigure && info.configure != null) {
                    r = PendingRequest(
                        REQUEST_CREATE_APPWIDGET, id, info,
                        callback, allowConfigure, feed
                    )
                } else {
                    finishWidgetCreation(id, info, callback, feed)
                    return
                }
            } else {
                r = PendingRequest(
                    REQUEST_BIND_APPWIDGET, id, info,
                    callback, allowConfigure, feed
                )
            }

            r
        }

        // The stored request is run on the supplied activity right away, or else on whichever
        // activity the hub provides.
        pendingRequest = request
        if (hostActivity != null) {
            handlePendingRequest(hostActivity)
        } else {
            listenForActivity()
        }
    }

    /**
     * Removes the cell's item from the tracker and its database row on IO, dispatches the recorded
     * changes on the launching context, then frees the host id; a failed delete is reported and
     * the id is still freed.
     */
    fun removeWidget(cell: ResizableWidgetCell) {
        app.launch {
            val changes = ItemChangeTracker(app)

            // remove from database
            withContext(Dispatchers.IO) {
                changes.removeItem(cell.info)
                try {
                    app.database.apply {
                        widgetDao().delete(cell.info.id)
                    }
                } catch (e: Exception) {
                    ErrorReporter.reportException(e)
                }
            }

            // dispatch the recorded changes
            changes.dispatchChanges()

            deleteWidgetId(cell.widgetId)
        }
    }

    /**
     * Permission results are never consumed by this manager.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    /**
     * Returns true when the request code belongs to this manager, false otherwise so other
     * listeners can handle it.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            REQUEST_CREATE_APPWIDGET, REQUEST_BIND_APPWIDGET -> {
                // A result arriving with no stored request is still consumed, but nothing else
                // happens.
                val r = pendingRequest ?: return true

                pendingRequest = null

                // Cancelled results skip both branches and fall through to the id cleanup below.
                if (resultCode == Activity.RESULT_OK) when (requestCode) {
                    REQUEST_CREATE_APPWIDGET -> {
                        finishWidgetCreation(r.appWidgetId, r.providerInfo, r.callback, r.options)
                    }
                    // android appwidget activity returned
                    REQUEST_BIND_APPWIDGET -> {
                        // After the user allowed binding, a provider with a configure activity
                        // gets a new CREATE request that keeps the same id, callback and feed, and
                        // is started on the returning activity.
                        val needsConfigure = r.providerInfo.configure != null
                        if (needsConfigure && r.allowConfigure) {
                            // preserve the options
                            pendingRequest = PendingRequest(
                                REQUEST_CREATE_APPWIDGET, r.appWidgetId,
                                r.providerInfo, r.callback, r.allowConfigure, r.options
                            )
                            handlePendingRequest(activity)
                        } else {
                            finishWidgetCreation(r.appWidgetId, r.providerInfo, r.callback, r.options)
                        }
                    }
                }

                // The returned id is read from the result intent, falling back to the stored id
                // when the intent or the extra is missing.
                val appWidgetId = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, r.appWidgetId) ?: r.appWidgetId

                // if the widget was created, return true
                if (appWidgetId != -1 && r.appWidgetId == appWidgetId && resultCode == Activity.RESULT_OK) {
                    // Example: stored id 12, result OK with id 12 and a null or ready callback
                    // keeps the widget; a cancel, a mismatched id or an unready callback falls
                    // through and deletes 12 and any differing returned id.
                    if (r.callback == null || r.callback.isReady) return true
                }

                deleteWidgetId(r.appWidgetId)

                if (r.appWidgetId != appWidgetId) deleteWidgetId(appWidgetId)
            }

            // android appwidget configure activity returned
            REQUEST_RECONFIGURE_APPWIDGET -> {
                // The configure activity's result needs no handling beyond dropping the request.
                pendingRequest = null
            }

            else -> return false
        }

        return true
    }

    /**
     * -1 marks "no id" throughout, so it is never passed to the host.
     */
    fun deleteWidgetId(id: Int) {
        if (id != -1) widgetHost.deleteAppWidgetId(id)
    }

    /**
     * Listening stops before the host's views are cleared.
     */
    fun destroy() {
        widgetHost.stopListening()
        widgetHost.clearViews()
    }

    /**
     * type is one of the four request constants; options is the feed the finished widget goes
     * into.
     */
    class PendingRequest(
        val type: Int,
        val appWidgetId: Int = -1,
        val providerInfo: AppWidgetProviderInfo,
        val callback: ConfigureCallback?,
        val allowConfigure: Boolean = true,
        val options: SingletonFeed
    )

    /**
     * isReady gates every creation step; onConfigured receives the id once the cell is in its
     * feed.
     */
    interface ConfigureCallback {
        val isReady: Boolean
        fun onConfigured(appWidgetId: Int)
    }

    /** A widget was picked in a preview: it becomes [item]'s widget, or the home page's when there is none. */
    fun onClick(info: AppWidgetProviderInfo, item: ItemInfo?) = app.launch { requestCreateWidget(item, info) }

    /**
     * Same behaviour as onClick; both launch the suspend request.
     */
    fun onWidgetClicked(info: AppWidgetProviderInfo, item: ItemInfo?) = onClick(info, item)

    /**
     * A null item targets the home favorites feed; otherwise a feed is built for the item on IO,
     * falling back to the home feed when none comes back. Both calls keep replaceFeed true, so a
     * non-empty feed triggers the replace dialog.
     */
    private suspend fun requestCreateWidget(item: ItemInfo?, info: AppWidgetProviderInfo) {
        if (item == null) {
            requestCreateWidget(info, prefs.favoritesFeed)
        } else {
            val feed = withContext(Dispatchers.IO) {
                prefs.createFavoritesFeed(item.info, false)
            }
            requestCreateWidget(info, feed ?: prefs.favoritesFeed)
        }
    }

    // Drops the widget currently held by the item's parent cell, then builds and tracks the new cell.
    private inner class CreateItemInfoLambda(
        private val item: ItemInfo?,
        private val info: AppWidgetProviderInfo,
        private val category: Int,
        private val tracker: ItemChangeTracker
    ) : suspend (CoroutineScope) -> ResizableWidgetCell {
        /**
         * Runs database work directly, so callers invoke it on the IO dispatcher.
         */
        override suspend fun invoke(scope: CoroutineScope): ResizableWidgetCell {
            val parent = item
            if (parent is ResizableWidgetCell) {
                val entryKey = parent.info
                tracker.removeItem(entryKey)
                val db = app.database
                db.widgetDao().delete(entryKey.id)
            }
            // Example: a null item, as completeAddWidget passes, gives external false and the 0
            // flag; an item of info type 5 at position 0 also counts as not external, any other
            // item sets 128.
            val external = item != null && !(item.getInfoType() == 5 && item.getPosition() == 0)
            // The label is stored both as loaded and lowercased.
            val label = info.loadLabel(context.packageManager).toString()
            // Height is converted from pixels to density-independent units, e.g. minHeight 200 at
            // density 2.0 stores 100; the row is inserted before the cell is built, then the cell
            // is added to the tracker.
            return ResizableWidgetCell(
                app,
                WidgetInfo(category, info.provider.packageName, info.provider.className,
                    app.userCache.getSerialNumber(info.profile), System.currentTimeMillis(), category, label, label.lowercase(),
                    100, (info.minHeight / context.resources.displayMetrics.density).toInt(), 0,
                    if (external) 128 else 0
                ).also(app.database.widgetDao()::insert) // the Widget table's row, which the launcher restores from
            ).also(tracker::addItem)
        }
    }

    /**
     * Builds the confirmation shown before a widget replaces a non-empty feed.
     */
    private class ReplaceFavoritesDialogAction(
        val request: PendingRequest,
        val manager: WidgetManager,
        val activity: Activity
    ) : (ActionDialog.Builder) -> Unit {
        override fun invoke(builder: ActionDialog.Builder) {
            configureReplaceDialog(builder)
        }

        fun configureReplaceDialog(builder: ActionDialog.Builder) {
            with(builder) {
                setHeader(activity.getText(R.string.widget_replacement_dialog_header))
                setTitle(R.string.widget_replacement_dialog_message)
                // Confirming resubmits the stored request with replaceFeed false and this activity
                // as host, so binding proceeds on the spot without another dialog.
                setPositiveButton(R.string.widget_replacement_yes) {
                    manager.requestCreateWidget(
                        request.providerInfo, request.options, request.allowConfigure, false,
                        request.callback, hostActivity = activity
                    )
                }
                // Declining does nothing further; the request was already cleared before the
                // dialog was shown.
                setNegativeButton(R.string.widget_replacement_no)
            }
        }
    }

    /**
     * Builds and stores the widget's cell on IO, dispatches the tracked changes, puts the cell
     * into the feed and only then notifies the callback.
     */
    private fun CoroutineScope.completeAddWidget(
        feed: SingletonFeed,
        info: AppWidgetProviderInfo,
        widgetId: Int,
        configureCallback: ConfigureCallback?,
    ) {
        launch {
            try {
                val itemTracker = ItemChangeTracker(app)
                val cellWithWidget = withContext(Dispatchers.IO) {
                    // The widget id is passed as the lambda's category argument, and no item is
                    // given, so nothing is removed first.
                    val cellWithSpan = CreateItemInfoLambda(null, info, widgetId, itemTracker).invoke(this)
                    cellWithSpan
                }
                itemTracker.dispatchChanges()
                feed.replace(cellWithWidget)
                                configureCallback?.onConfigured(widgetId)
            } catch (e: EntityException) {
                // Entity failures are logged and end the coroutine, so neither the feed nor the
                // callback is updated.
                ErrorReporter.logException(e)
            }
        }
    }
}
