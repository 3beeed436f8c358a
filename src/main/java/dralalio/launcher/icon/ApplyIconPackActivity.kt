/*
 * Shows a confirmation sheet for using another app as the icon pack. The package name comes from
 * the launching intent. If the name is missing or the package can't be found, the activity shows a
 * not-available message and closes. Otherwise it loads the app's label and icon off the main
 * thread and fills in the sheet. Apply saves the package as the icon pack, returns to the home
 * screen and finishes; Cancel or a tap on the sidebar just finishes.
 */
package dralalio.launcher.icon

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherShortcuts
import app.launcher.ErrorReporter
import app.launcher.createFadeInAnimator
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApplyIconPackActivity : ImmersiveLauncherActivity() {

    override val sheetTab get() = SheetTab.NONE

    override val container: ViewGroup get() = throw NotImplementedError()

    override val extraSystemUiFlags get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    /**
     * Both early-exit checks in onCreate share this path; it returns before any layout is set.
     */
    private fun exitOnMissingPackage() {
        ErrorReporter.showAppNotAvailable(this)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageName = intent.getStringExtra("packageName")
        if (packageName == null) {
            exitOnMissingPackage()
            return
        }
        val info = LauncherShortcuts.getApplicationInfoOrNull(packageManager, packageName)
        if (info == null) {
            exitOnMissingPackage()
            return
        }
        // The theme is set before setContentView so that the inflated layout uses its attributes.
        setTheme(appComponent.themeHelper.themeResId)
        setContentView(R.layout.activity_apply_icon_pack)
        val sidebar: View = findViewById(R.id.sidebar)
        val image: AppCompatImageView = findViewById(R.id.app_image)
        val headerText: TextView = findViewById(R.id.header)
        val title: TextView = findViewById(R.id.app_name)
        val applyButton: TextView = findViewById(R.id.apply_btn)
        val cancelButton: TextView = findViewById(R.id.cancel_btn)
        cancelButton.setOnClickListener { finish() }
        headerText.text = getString(R.string.apply_icon_pack)
        sidebar.setOnClickListener { finish() }
        // The sidebar fades in after a 300 ms delay.
        createFadeInAnimator(sidebar).setStartDelay(300).start()
        launch {
            // Loading the label and icon reads the other package's resources, so it runs on the IO
            // dispatcher. The pair is then handed back to the calling coroutine context to fill in
            // the views.
            val (appName, appIcon) = withContext(Dispatchers.IO) {
                val appName = info.loadLabel(packageManager)
                val appIcon = info.loadIcon(packageManager)
                appName to appIcon
            }
            image.setImageDrawable(appIcon)
            title.text = appName
            // This listener is only attached once loading finishes, because IconPackInfo needs the
            // label. Until then, tapping Apply does nothing.
            applyButton.setOnClickListener {
                val iconPackInfo = IconPackInfo(packageName, appName.toString())
                appComponent.iconManager.setIconPack(appComponent, iconPackInfo)
                // Home is started before finish, so the home screen is what appears once this
                // activity closes.
                LauncherShortcuts.startHomeWithAnimation(this@ApplyIconPackActivity)
                finish()
            }
        }
    }

}
