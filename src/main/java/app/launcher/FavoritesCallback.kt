package app.launcher

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppListInitializer
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel

/**
 * The first start (BOOT_STATE 0): loads the installed apps into the database while the
 * first-start dialog shows; once the user has accepted and the list is loaded, the user picks
 * favourites, and then BOOT_STATE 1 is stored so that the next boot is a normal one.
 */
class FavoritesCallback(
    private val launcher: LauncherComponent,
    private val skipBootCheck: Boolean
) : DialogModel() {
    /** True once the app list is loaded. */
    val legalAccepted = MutableLiveData(false)
    private var accepted = false

    init {
        AppListInitializer(launcher, this)
        launcher.dialogManager.showDialog(this)
    }

    /** True once the user has accepted: the first start is under way. */
    fun isActive() = accepted

    fun onAcceptClicked() {
        accepted = true
    }

    fun showAppList(apps: List<ItemInfo>, tracker: SystemStateTracker) {
        tracker.saveState()
        // the lists (and the scrollbar's letters) are made from the apps just loaded
        launcher.ratingPrompt.notifyItemsChanged(apps, emptyList(), emptyList())
        legalAccepted.value = true
    }

    /** The favourites are stored: the first start is over, the home page opens. */
    fun proceed() {
        if (!skipBootCheck) {
            launcher.preferences.edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).apply()
        }
        launcher.modelManager.openFabState()
    }

    override fun isCancelable() = false

    override fun createModel(host: DialogHost): BaseDialogPresenter<out DialogModel> = FirstStartDialog(host, this)
}
