package dralalio.launcher.ui

import android.os.Bundle
import android.view.View
import app.launcher.resolveColor
import dralalio.launcher.util.ViewUtil

/**
 * An activity drawn edge to edge behind the system bars. While immersive mode is on, the status
 * bar hides; [updateStatusBarFlags] shows it for a peek or hides it again. An activity that can't
 * run, as [isReady] tells once it is made, closes itself before it shows.
 */
abstract class ImmersiveLauncherActivity : BaseActivity() {
    /** System UI flags that the activity adds to the edge-to-edge ones. */
    open val extraSystemUiFlags: Int get() = 0

    private var immersive = false

    open val isReady: Boolean get() = true

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (isFinishing) return
        applySystemUiFlags(hideStatusBar = false)
    }

    override fun onStart() {
        super.onStart()
        if (!isFinishing && !isReady) finish()
    }

    /** Home mode changes the navigation bar flags. */
    fun onHomeModeChanged(homeMode: Boolean) = applySystemUiFlags(immersive)

    /** Tints the backgrounds of [views] with the window's background colour. */
    fun applyBackgroundTint(vararg views: View) {
        val color = resolveColor(this, android.R.attr.colorBackground)
        views.forEach { ViewUtil.applyBackgroundTint(color, it) }
    }

    private val systemUiListeners = ArrayList<View.OnSystemUiVisibilityChangeListener>()

    /** [listener] hears each change of the system bars' visibility. */
    @Suppress("DEPRECATION")
    fun addSystemUiVisibilityListener(listener: View.OnSystemUiVisibilityChangeListener) {
        systemUiListeners += listener
        window.decorView.setOnSystemUiVisibilityChangeListener { flags -> systemUiListeners.toList().forEach { it.onSystemUiVisibilityChange(flags) } }
    }

    fun removeSystemUiVisibilityListener(listener: View.OnSystemUiVisibilityChangeListener) {
        systemUiListeners -= listener
    }

    fun setImmersiveEnabled(enabled: Boolean) {
        immersive = enabled
        applySystemUiFlags(enabled)
    }

    fun updateStatusBarFlags(hideStatusBar: Boolean, animate: Boolean) {
        applySystemUiFlags(hideStatusBar && immersive)
    }

    @Suppress("DEPRECATION")
    private fun applySystemUiFlags(hideStatusBar: Boolean) {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or extraSystemUiFlags
        if (hideStatusBar) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = flags
    }
}
