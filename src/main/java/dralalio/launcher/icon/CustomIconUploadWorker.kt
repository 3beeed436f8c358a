/*
 * Runs as a background job that sends the user's custom icon choices to a remote endpoint as a
 * JSON list. It pairs each stored icon key with the app at that key's workspace position and posts
 * them through the shared HTTP client. On a successful response it reports each key back to the
 * DAO.
 */
package dralalio.launcher.icon

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dralalio.launcher.backend.model.common.CustomIconInfo
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.JsonMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Uploads the custom icons the user has picked, but only when analytics is enabled.
 */
class CustomIconUploadWorker(context: Context, parameters: WorkerParameters) :
	CoroutineWorker(context, parameters) {
	val appComponent: LauncherComponent = LauncherApplication.getComponent(context)

	override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
		// Returning failure rather than retry means the job is not rescheduled while the
		// preference is off or missing.
		if(!appComponent.preferences.getBoolean("dralalio.launcher.key.ANALYTICS", false))
			return@withContext Result.failure()

		val iconDao = appComponent.database.iconDao()
		val iconKeys = iconDao.getEntries()
		// With no stored choices there is nothing to send, so the job counts as done.
		if(iconKeys.isEmpty())
			return@withContext Result.success()

		val workspaceModel = appComponent.getWorkspaceModel()
		val entries = ArrayList<CustomIconInfo>()
		for(key in iconKeys) {
			// Keys whose position holds no app are left out of the payload.
			val item = workspaceModel.getApp(key.position, false) ?: continue
			val entry = CustomIconInfo(item.appInfo.packageName, item.appInfo.className,
				key.packageName, key.className ?: "", key.iconId)
			entries.add(entry)
		}
		val body = appComponent.json
			.encodeToString(ListSerializer(CustomIconInfo.serializer()), entries)
			.toRequestBody(JsonMedia.jsonMediaType)
		val request = Request.Builder()
			.url("https://icons.example/api/custom-icons")
			.post(body)
			.build()
		val response = try {
			appComponent.httpClient.newCall(request).execute()
		} catch(e: IOException) {
			// Only network-level errors ask WorkManager to retry; an HTTP error status ends in
			// failure instead.
			return@withContext Result.retry()
		}
		if(response.isSuccessful) {
			// Every stored key is reported here, including those left out above for having no app.
			for(key in iconKeys)
				iconDao.notifyStatus(key.position, key.iconId)
			Result.success()
		} else {
			Result.failure()
		}
	}
}
