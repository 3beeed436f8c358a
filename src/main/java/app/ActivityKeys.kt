package app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import app.launcher.ComponentKey
import dralalio.launcher.core.CoreComponent

/** The device's default apps for calls, messages, the camera and the web: the first start puts them first. */
object ActivityKeys {
    private val intents = listOf(
        Intent(Intent.ACTION_DIAL),
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
    )

    fun loadKeys(core: CoreComponent): List<ComponentKey> {
        val pm = core.context.packageManager
        return intents.mapNotNull { intent ->
            val info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
                ?: return@mapNotNull null
            // The package's launcher entry stands for the app, not the handler activity itself
            val launch = pm.getLaunchIntentForPackage(info.packageName)?.component ?: return@mapNotNull null
            ComponentKey(launch, Process.myUserHandle())
        }.distinct()
    }
}
