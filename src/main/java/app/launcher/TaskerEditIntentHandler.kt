/*
 * Runs as a coroutine block that finishes the plug-in's edit screen. On the IO dispatcher it picks
 * or makes the profile's task and stores its resolved apps. Back on the invoking context it saves
 * the shortcut, packs the result intent and closes the activity.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Answers an automation app's edit request: the profile ([state], or a new one) is stored with its
 * apps and handed back as the plug-in's bundle and label.
 */
class TaskerEditIntentHandler(
    private val integration: TaskerIntegration,
    private val enable: Boolean,
    private val state: TaskerIntegration.ProfileState?,
    private val activity: HomeActivity
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val (task, components) = withContext(Dispatchers.IO) {
            // An existing shortcut for the profile's uuid comes first, then a task parsed or
            // created under that uuid. With no state at all, a random task is made.
            val task = state?.let { integration.findShortcut(it.uuid) ?: integration.parseOrCreateTask(it.uuid) }
                ?: integration.createRandomTask()
            val components = integration.resolveComponents(state?.components ?: emptyList())
            // The apps are stored before the result leaves, so the stored profile holds the same
            // apps as the returned bundle.
            integration.saveComponents(task, components)
            task to components
        }
        integration.saveShortcut(task)
        val bundle = Bundle().apply {
            putString("uuid", task.uuid)
            putBoolean("enable", enable)
            // Each app is written as its flattened component name, package and class joined by a
            // slash, e.g. "pkg/pkg.Main".
            putStringArrayList("components", ArrayList(components.map { it.appInfo.componentName.flattenToString() }))
        }
        val result = Intent()
            .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
            .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", TaskerIntegration.buildLabel(components))
        // The result goes out with RESULT_OK before finish, so the calling app receives the bundle
        // and label.
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }
}
