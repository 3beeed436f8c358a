package app.launcher

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Starts the activities that items open, as a new task when started from outside an activity. */
object ActivityStarter {
    fun startActivity(context: Context, intent: Intent, options: Bundle?) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
    }

    fun startActivities(context: Context, intents: Array<Intent>, options: Bundle?) {
        intents.firstOrNull()?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivities(intents, options)
    }
}
