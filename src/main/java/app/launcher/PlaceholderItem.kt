package app.launcher

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.scrollbar.NoneItem
import dralalio.launcher.util.GoogleSearchLauncher

/**
 * A built-in action that stands in the lists like an app (item type 6): the searches that the
 * floating button can run (0 the launcher's search page, 1 Google search, 2 the Assistant, 3 a
 * voice command) and the rows at the end of the app list (20 the pro screen, 21 the hidden apps).
 */
class PlaceholderItem(core: CoreComponent, val action: Int) :
    ItemInfo(core, PackageUser(core.context.packageName, null), EntryKey(action, 6)) {

    init {
        bind(action, core.context.getString(labelRes()), "", null, action, NoneItem(), 0, 0)
    }

    private fun labelRes(): Int = when (action) {
        0 -> R.string.home_search
        1 -> R.string.action_google_search
        2 -> R.string.action_assistant
        3 -> R.string.action_voice_command
        20 -> R.string.action_get_pro
        else -> R.string.hidden_apps
    }

    fun iconRes(): Int = when (action) {
        0, 1 -> R.drawable.ic_baseline_search_24
        2, 3 -> R.drawable.zliq_search
        20 -> R.drawable.ic_star_24dp
        else -> R.drawable.ic_hide_24
    }

    override fun createIcon(): Drawable? = ContextCompat.getDrawable(context, iconRes())

    override fun onOpen(launcher: LauncherComponent, v: View?, origin: BlacklistEntry?, opts: Bundle?) {
        when (action) {
            0 -> launcher.modelManager.openDefaultScreenWithAnimation()
            1 -> GoogleSearchLauncher.launchGoogleSearch(context)
            2 -> GoogleSearchLauncher.openGoogleAssistant(context)
            3 -> GoogleSearchLauncher.startVoiceCommand(context)
            20 -> launcher.purchaseManager.openPurchaseScreen(v, PurchaseEntryPoint.BOTTOM_HSI)
            else -> launcher.modelManager.openSettings()
        }
    }
}
