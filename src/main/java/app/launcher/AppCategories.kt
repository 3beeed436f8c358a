/*
 * Computes a bitmask of category bits for an installed app. It combines the app's declared
 * category with bits taken from the system intents its package can handle. The intent map sits in
 * a Lazy, so the PackageManager queries run when the map is first read, which happens through
 * getAppFlags. Each query gives its matching packages one bit, and a package that answers several
 * queries gathers all of their bits.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags

class AppCategories(
    context: Context,
    private val packageManager: PackageManager
) {
    // Package name -> category bits, resolved from the installed intent handlers on first use
    private val categoryCache: Lazy<Map<String, Long>> = LauncherShortcuts.lazy { buildMap(context) }

    /**
     * Reading the Lazy value runs buildMap on the first call, so that caller pays for all of the
     * PackageManager queries.
     */
    private fun getCachedFlags(): Map<String, Long> = categoryCache.value

    private fun createCategoryIntent(category: String): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(category)

    /**
     * Packages are joined in intent order and duplicates are kept, which is harmless because
     * addFlags only ORs bits in.
     */
    private fun resolvePackages(intents: List<Intent>): List<String> =
        intents.flatMap { queryActivityPackages(it) }

    /**
     * A missing package starts at 0 and repeated bits change nothing. For example, a package
     * matched for the browser (64) and then for messaging (4096) ends with 4160.
     */
    private fun addFlags(map: MutableMap<String, Long>, flag: Long, packages: List<String>) {
        for (pkg in packages) {
            map[pkg] = (map[pkg] ?: 0L) or flag
        }
    }

    /**
     * Each query below adds its own single bit. The LinkedHashMap keeps packages in the order they
     * were first matched.
     */
    private fun buildMap(context: Context): Map<String, Long> {
        val map = LinkedHashMap<String, Long>()

        addFlags(
            map,
            64L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_BROWSER))
        )
        addFlags(
            map,
            512L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_GALLERY))
        )
        addFlags(
            map,
            256L,
            queryActivityPackages(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        )
        addFlags(
            map,
            4096L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MESSAGING))
        )
        addFlags(
            map,
            32768L,
            queryActivityPackages(Intent(AlarmClock.ACTION_SHOW_ALARMS))
        )
        addFlags(
            map,
            8192L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_EMAIL))
        )
        addFlags(
            map,
            65536L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_HOME))
        )
        addFlags(
            map,
            1024L,
            queryActivityPackages(Intent(Intent.ACTION_DIAL))
        )
        addFlags(
            map,
            16384L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_CALENDAR))
        )
        addFlags(
            map,
            16L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MUSIC))
        )
        addFlags(
            map,
            524288L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MAPS))
        )
        addFlags(
            map,
            2097152L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MARKET))
        )
        addFlags(
            map,
            2048L,
            queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_CONTACTS))
        )
        addFlags(
            map,
            1048576L,
            queryActivityPackages(Intent("com.google.android.gms.actions.CREATE_NOTE"))
        )
        addFlags(
            map,
            4194304L,
            queryActivityPackages(Intent(Settings.ACTION_SETTINGS))
        )
        addFlags(
            map,
            262144L,
            queryActivityPackages(Intent(Intent.ACTION_SET_WALLPAPER))
        )

        // Actions listed in a string array resource
        val ocrIntents = context.resources.getStringArray(R.array.ocr_app_names)
            .map { Intent(it) }
        // Each string in the resource array is used as an intent action. Every package that
        // handles any of those actions gets bit 131072.
        addFlags(
            map,
            131072L,
            resolvePackages(ocrIntents)
        )
        // Input methods are matched as services, not activities, so this one lookup goes through
        // queryServicePackages with the "android.view.InputMethod" action.
        addFlags(
            map,
            8388608L,
            queryServicePackages(Intent(Intent("android.view.InputMethod")))
        )

        return map
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. A result with no
     * activityInfo is skipped. A package with two matching activities is listed twice.
     */
    private fun queryActivityPackages(intent: Intent): List<String> {
        val result = mutableListOf<String>()
        val resolveInfos = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        for (info in resolveInfos) {
            val packageName = info?.activityInfo?.let { it.packageName }
            if (packageName != null) {
                result.add(packageName)
            }
        }
        return result
    }

    /**
     * Same as queryActivityPackages, but for services and with no match flags. Entries without
     * serviceInfo are dropped.
     */
    fun queryServicePackages(intent: Intent): List<String> {
        val result = mutableListOf<String>()
        val resolveInfos = packageManager.queryIntentServices(intent, 0)
        for (info in resolveInfos) {
            val packageName = info?.serviceInfo?.let { it.packageName }
            if (packageName != null) {
                result.add(packageName)
            }
        }
        return result
    }

    /**
     * The declared-category bit is ORed with the cached intent bits. For example, an audio app
     * (16) that also handles CATEGORY_APP_MUSIC (16) and ACTION_DIAL (1024) gets 16 | 16 | 1024 =
     * 1040.
     */
    fun getAppFlags(info: ApplicationInfo): Long {
        val baseFlag: Long =
            if (SdkVersionFlags.isAtLeastOreo) {
                when (info.category) {
                    ApplicationInfo.CATEGORY_AUDIO -> 16L
                    ApplicationInfo.CATEGORY_GAME -> 1L
                    ApplicationInfo.CATEGORY_IMAGE -> 128L
                    ApplicationInfo.CATEGORY_MAPS -> 524288L
                    ApplicationInfo.CATEGORY_NEWS -> 8L
                    ApplicationInfo.CATEGORY_PRODUCTIVITY -> 2L
                    ApplicationInfo.CATEGORY_SOCIAL -> 4L
                    ApplicationInfo.CATEGORY_VIDEO -> 32L
                    else -> 0L
                }
            } else {
                // Without app categories only the game flag is known
                if (info.flags and ApplicationInfo.FLAG_IS_GAME != 0) {
                    1L
                } else {
                    0L
                }
            }
        // A package that matched none of the intent queries adds 0.
        val extraFlags = getCachedFlags()[info.packageName] ?: 0L
        return baseFlag or extraFlags
    }
}
