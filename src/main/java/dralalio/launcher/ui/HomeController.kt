package dralalio.launcher.ui

import app.launcher.PageType
import dralalio.launcher.core.BootManager

import android.os.Handler
import android.os.Looper
import app.launcher.StatusBarAction
import dralalio.launcher.core.LauncherComponent

/**
 * What HomeActivity's lifecycle and the HOME and back keys do to the launcher: while the home is
 * in front the tick listeners hear the time each minute (and once at start); HOME and back lead to
 * the home page, HOME again scrolls it to the top.
 */
class HomeController(private val activity: BaseActivity, private val component: LauncherComponent) {
    private val handler = Handler(Looper.getMainLooper())
    private val registry get() = component.activityEventHub.registry
    private val tick = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            registry.dispatchTimeout(now)
            handler.postDelayed(this, 60_000L - now % 60_000L)
        }
    }

    /** The home screen's rows are built again from the models. */
    /** The home list's state: whether a page change is under way. */
    fun getState() = component.modelManager

    fun refresh() {
        component.modelManager.notifyAllItemsChanged()
    }

    fun onStart() {
        handler.removeCallbacks(tick)
        tick.run()
        // Once the first start is over the launcher opens on the home page (before that, on the welcome sheet)
        val model = component.modelManager
        if (BootManager.getBootState(component.preferences) == 1 && model.currentScreen.item == PageType.NONE) model.openFabState()
    }

    fun onStop() {
        handler.removeCallbacks(tick)
        registry.notifyStop()
    }

    /** HOME pressed: closes the dialog shown, else goes to the home page, or scrolls it to the top there. */
    fun onHomeIntent(activity: HomeActivity, alreadyOnTop: Boolean) {
        if (component.dialogManager.handleBackPressed()) return
        val model = component.modelManager
        if (!model.isSameScreen(model.fabState)) {
            model.openFabState()
        } else if (alreadyOnTop) {
            component.activityEventHub.launchActivity.tryEmit(StatusBarAction.SMOOTH_SCROLL_TO_TOP)
        }
    }

    /** The launcher's own icon was tapped while it runs: the home page. */
    fun onLauncherIntent() {
        component.modelManager.openFabState()
    }

    fun onBack() {
        component.modelManager.openFabState()
    }

    fun dispose() {
        handler.removeCallbacks(tick)
    }
}
