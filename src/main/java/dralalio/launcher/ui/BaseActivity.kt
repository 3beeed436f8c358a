/*
 * Shared base for launcher activities: onCreate takes the component from the application, applies
 * any forced locale and registers with the dialog manager and event hub, and every later method
 * reads that component. Back presses, permission results and activity results are routed through
 * it, and the presenter of the shown dialog is kept until destroy.
 */
package dralalio.launcher.ui

import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import app.launcher.AttributeUtils
import dralalio.launcher.R
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.util.LauncherShortcuts
import java.util.Locale

abstract class BaseActivity : AppActivity(), DialogHost {
    override var sheetPresenter: BaseDialogPresenter<out DialogModel>? = null
    override lateinit var appComponent: LauncherComponent

    override val inputMethodManager: InputMethodManager by LauncherShortcuts.lazy {
        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override val uiConnection: BaseActivity get() = this

    /**
     * The presenter is stored before onContentReady runs, so it is already reachable through
     * sheetPresenter during that call.
     */
    override fun attachPresenter(sheet: BaseDialogPresenter<out DialogModel>) {
        sheetPresenter = sheet
        sheet.onContentReady()
    }

    /**
     * Subclasses return true to swallow a back press; this is asked only after the dialog manager
     * has declined the press.
     */
    open fun consumeBackPress(): Boolean = false

    /** Closes the dialog that this activity shows. */
    fun dismissDialogs() {
        sheetPresenter?.let { appComponent.dialogManager.dismissDialog(it.model, false) }
    }

    /** The screen that a setting opened is on the home: other activities close, the home closes its dialog. */
    fun finishAndCleanup() {
        dismissDialogs()
        if (this !is HomeActivity) finish()
    }

    /**
     * Order matters: an open dialog takes the press first, then the subclass, and only then does
     * the activity handle it normally.
     */
    final override fun onBackPressed() {
        if (appComponent.dialogManager.handleBackPressed()) {
            return
        }
        if (consumeBackPress()) {
            return
        }
        super.onBackPressed()
    }

    final override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissions.isEmpty()) return
        // Each permission is matched by index to its result, so both arrays must have the same
        // length; an empty array returned above.
        require(permissions.size == grantResults.size) { "permissions size (${permissions.size} != grantResults size (${grantResults.size}" }
        permissions.forEachIndexed { index, permission ->
            val granted: Boolean = grantResults[index] == PackageManager.PERMISSION_GRANTED
            // One dispatch per permission, e.g. two permissions with one granted yield one call
            // with true and one with false.
            appComponent.activityEventHub.dispatchPermissionResult(this, requestCode, permission, granted)
        }
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appComponent.activityEventHub.dispatchActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(bundle: Bundle?) {
        // The component and the forced locale are set before super.onCreate, so the locale already
        // applies to resources while creation proceeds.
        appComponent = LauncherApplication.getComponent(this)
        appComponent.preferences.getString("dralalio.launcher.key.FORCED_LOCALE", null)?.let { locale ->
            AttributeUtils.setLocale(resources, Locale.forLanguageTag(locale))
        }
        super.onCreate(bundle)

        // Other activities close while no version has been stored yet
        if (this !is HomeActivity && BootManager.getBootState(appComponent.preferences) == 0) {
            finish()
            return
        }

        // Reached only when the activity stays open, so an activity finished above is never
        // registered.
        appComponent.dialogManager.register(this)
        appComponent.activityEventHub.watchActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // With no dialog shown nothing is closed here.
        sheetPresenter?.onClose()
    }

    fun restart() {
        // Relaunches this same activity class in a cleared task with a fade, then finishes the
        // current instance.
        val options = ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out)
        startActivity(
            Intent(this, this::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            options.toBundle()
        )
        finish()
    }
}
