/*
 * Links the launcher to three automation apps whose profile-edit intents turn groups of app
 * components on or off. Three package watchers post installed and not-installed events on the
 * model manager's event bus, and hasAutomationApp ORs their states. handleEditIntent checks the
 * launching component's class, that an automation app is present and the purchase flag. It then
 * parses the intent bundle and hands the work to TaskerEditIntentHandler in the activity's
 * coroutine scope. The other methods build profiles keyed by UUID, map component names to app
 * items, and persist items and the feed type.
 */
package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.launcher.AppManager.AppEntry
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.launch
import java.util.UUID

class TaskerIntegration(val core: LauncherComponent) {

    internal val profileStore = core.modelManager
    internal val database = core.database.getController()

    /**
     * markNotInstalled posts only when none of the three watchers reports installed, but
     * markInstalled posts every time, so with two apps present both can post an installed event.
     */
    private val taskerWatcher = object : AppEntry("net.dinglisch.android.taskerm") {

        override fun markNotInstalled() {
            super.markNotInstalled()

            // Send not-installed event once no automation app is left
            if (!hasAutomationApp()) {
                core.modelManager.getEventBus().getDispatcher().postNotInstalled()
            }
        }

        override fun markInstalled() {
            super.markInstalled()

            // Send install event
            core.modelManager.getEventBus().getDispatcher().postInstalled()
        }
    }

    private val llamaWatcher = object : AppEntry("com.llamalab.automate") {

        override fun markNotInstalled() {
            super.markNotInstalled()

            // Send not-installed event once no automation app is left
            if (!hasAutomationApp()) {
                core.modelManager.getEventBus().getDispatcher().postNotInstalled()
            }
        }

        override fun markInstalled() {
            super.markInstalled()

            // Send install event
            core.modelManager.getEventBus().getDispatcher().postInstalled()
        }
    }

    private val macroDroidWatcher = object : AppEntry("com.arlosoft.macrodroid") {

        override fun markNotInstalled() {
            super.markNotInstalled()

            // Send not-installed event once no automation app is left
            if (!hasAutomationApp()) {
                core.modelManager.getEventBus().getDispatcher().postNotInstalled()
            }
        }

        override fun markInstalled() {
            super.markInstalled()

            // Send install event
            core.modelManager.getEventBus().getDispatcher().postInstalled()
        }
    }

    /**
     * The watchers are registered in the constructor, so install changes reach them for the whole
     * life of this object.
     */
    init {
        // Monitor for automation app installation
        core.appManager.addAppInstalledListener(taskerWatcher)
        core.appManager.addAppInstalledListener(llamaWatcher)
        core.appManager.addAppInstalledListener(macroDroidWatcher)
    }

    internal fun refreshProfiles() {
        profileStore.getListeners().dispatch(RefreshEvent())
    }

    private fun createShortcut(uuid: String): ContextualProfile {
        // apply is needed because computeFeedType takes the profile itself, so feedType can only
        // be filled in after the object exists.
        return ContextualProfile(0, uuid, 0, System.currentTimeMillis(), 0L).apply {
            this.feedType = this@TaskerIntegration.database.computeFeedType(this).toInt()
        }
    }

    fun hasAutomationApp(): Boolean {
        return taskerWatcher.isInstalled()
                || llamaWatcher.isInstalled()
                || macroDroidWatcher.isInstalled()
    }

    fun handleEditIntent(activity: HomeActivity) {
        // Determine type
        val intent = activity.intent
        // The class name of the activity alias that started the intent picks the mode. A null
        // component or any other class shows a toast, refreshes profiles and stops.
        val enable = when (intent.component?.className) {
            "dralalio.launcher.contextual.tasker.EnableProfileEditActivity" -> true
            "dralalio.launcher.contextual.tasker.DisableProfileEditActivity" -> false
            else -> {
                // Show toast
                Toast.makeText(activity, R.string.tasker_cannot_edit, Toast.LENGTH_SHORT).show()

                // Refresh UI
                refreshProfiles()
                return
            }
        }

        // Require an automation app
        if (!hasAutomationApp()) {
            // Show toast
            Toast.makeText(activity, R.string.tasker_no_app, Toast.LENGTH_SHORT).show()

            // Refresh UI
            refreshProfiles()
            return
        }

        // Check purchase
        if (!core.purchaseManager.getPurchaseFlags().purchased) {
            // Show toast
            Toast.makeText(activity, activity.getString(R.string.tasker_no_purchase), Toast.LENGTH_SHORT).show()

            // Refresh UI
            refreshProfiles()
            return
        }

        // Parse bundle
        val state = ProfileState.fromIntent(intent)
        // A null state, meaning no bundle or a bundle without uuid or enable, passes through to
        // the handler. A bundle whose enable flag disagrees with the alias throws
        // IllegalArgumentException.
        require(state == null || state.enable == enable) {
            "State mismatch"
        }
        // The coroutine is bound to the activity's lifecycle and is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch(block = TaskerEditIntentHandler(this, enable, state, activity))
    }

    fun parseOrCreateTask(uuid: String): ContextualProfile {
        return try {
            // UUID.fromString only validates here. A valid string keeps its original text.
            // Malformed input such as "abc" throws, and a fresh random UUID is used instead.
            UUID.fromString(uuid)
            createShortcut(uuid)
        } catch (ex: IllegalArgumentException) {
            createRandomTask()
        }
    }

    fun findShortcut(uuid: String): ContextualProfile? {
        return database.load(uuid)
    }

    fun createRandomTask(): ContextualProfile {
        return createShortcut(UUID.randomUUID().toString())
    }

    fun saveComponents(task: ContextualProfile, components: List<AppItem>) {
        database.saveDao().saveItems(task.feedType, 2, components)
    }

    fun resolveComponents(fromIntent: List<ComponentName>): List<AppItem> {
        // Components with no stored id, or whose item is not an AppItem, are skipped. The result
        // can therefore be shorter than the input list.
        val serial = core.userCache.getSerialNumber(null)
        return fromIntent.mapNotNull { component ->
            core.database.itemDao().findIdByKey(
                    component.packageName,
                    component.className,
                    serial)
                ?.let { core.ratingPrompt.getItem(EntryKey(it, 0), false) as? AppItem }
        }
    }

    fun saveShortcut(task: ContextualProfile) {
        core.modelManager.getEventBus().getDispatcher().saveProfile(task)
        database.updateFeedType(task.feedType, 2)
        // Steps run in order: dispatch the profile save, update its feed type, then schedule an
        // update by UUID.
        database.scheduleUpdate(task.uuid)
    }

    class ProfileState(
            /** Associated profile UUID */
            val uuid: String,

            /** Will the shortcut be enabled or disabled? */
            val enable: Boolean,

            /** List of all components to enable/disable */
            val components: List<ComponentName>) {

        companion object {
            /**
             * Reads task state parameters from given intent.
             *
             * @return null or the task state object filled from intent
             */
            fun fromIntent(intent: Intent): ProfileState? {
                // Returns null when there are no extras, no bundle, no uuid string, or no enable
                // key. A missing components list gives an empty list, and unparseable entries are
                // dropped.
                intent.extras?.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE")?.let { bundle ->
                    val uuid = bundle.getString("uuid")
                    if (uuid != null && bundle.containsKey("enable")) {
                        return ProfileState(
                                uuid = uuid,
                                enable = bundle.getBoolean("enable"),
                                components = bundle.getStringArrayList("components")?.mapNotNull { component ->
                                    ComponentName.unflattenFromString(component)
                                } ?: emptyList())
                    }
                }
                return null
            }
        }

    }

    companion object {

        /**
         * Joins at most three labels with the default ", " separator. It appends " + n" only when
         * moreApps is positive. For five items A to E the result is "A, B, C + 2". For two items
         * moreApps is -1, so the result is just "A, B". Callers may pass their own moreApps.
         */
        fun buildLabel(components: List<ItemInfo>, moreApps: Int = components.size - 3): String {
            return components.asSequence()
                .take(3)
                .joinToString { it.label }.let { label ->
                        if (moreApps > 0)
                            "$label + $moreApps"
                        else
                            label
                    }
        }

    }

}
