/*
 * Queues one run of the custom icon upload worker under a single unique work name. A deferred run
 * waits eight hours, needs an unmetered network, charging and a battery that is not low, and
 * retries with exponential backoff from five minutes. A one-time run has no delay or constraints.
 */
package dralalio.launcher.util

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dralalio.launcher.icon.CustomIconUploadWorker
import java.util.concurrent.TimeUnit

object CustomIconUploadScheduler {

    private fun createConstraints(): Constraints {
        val builder = Constraints.Builder()
        builder.setRequiredNetworkType(NetworkType.UNMETERED)
        builder.setRequiresCharging(true)
        builder.setRequiresBatteryNotLow(true)
        return builder.build()
    }

    fun enqueue(context: Context, oneTime: Boolean = false) {
        val requestBuilder = OneTimeWorkRequest.Builder(
            CustomIconUploadWorker::class.java)

        if (!oneTime) {
            requestBuilder.setInitialDelay(8, TimeUnit.HOURS)
            requestBuilder.setConstraints(createConstraints())
            requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
        }

        val request = requestBuilder.build()

        // Both kinds of run share this name with REPLACE, so a new request of either kind cancels
        // and replaces any queued run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "CustomIconUploadWork.OneTime",
            ExistingWorkPolicy.REPLACE,
            request)
    }
}
