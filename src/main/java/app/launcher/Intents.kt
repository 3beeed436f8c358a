package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle

/** Starts the activity in a task of its own; [resetTask] also brings its task back as it was first opened. */
fun Intent.addTaskFlags(resetTask: Boolean = true): Intent =
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or if (resetTask) Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED else 0)

fun Intent.addLaunchFlags(): Intent = addTaskFlags()

/** Asks the Settings app to scroll to the entry [key] (a preference key or a component) and highlight it. */
fun Intent.withSettingsFragment(key: Any? = null): Intent {
    if (key == null) return this
    val value = (key as? ComponentName)?.flattenToString() ?: key.toString()
    putExtra(":settings:fragment_args_key", value)
    return putExtra(":settings:show_fragment_args", Bundle().apply { putString(":settings:fragment_args_key", value) })
}
