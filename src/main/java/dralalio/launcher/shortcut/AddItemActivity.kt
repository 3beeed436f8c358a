/*
 * Shows a confirmation sheet for the pin request carried by the launching intent, which is either
 * a shortcut or an app widget, and accepts it when the user taps add. onCreate reads the request,
 * picks a layout by request type, fills in the title, id and icon, and wires the buttons and
 * backdrop. For a shortcut, onClick accepts right away and goes home. For a widget, it hands off
 * to the widget manager, which calls onConfigured with the new widget id. That id is added to the
 * bundle passed to accept, and closeOnPause then closes the activity once it leaves the
 * foreground.
 */
package dralalio.launcher.shortcut

import app.launcher.ErrorReporter
import android.content.pm.LauncherApps.PinItemRequest
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.WidgetManager
import app.launcher.createFadeInAnimator
import app.launcher.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemActivity : ImmersiveLauncherActivity(), View.OnClickListener,
    WidgetManager.ConfigureCallback {

    /**
     * Assigned in onCreate only when the intent yields a request; isReady, onClick and
     * onConfigured all read it.
     */
    internal lateinit var pinItemRequest: PinItemRequest
    // Set once a widget has been configured, so the activity closes when it is left.
    private var closeOnPause = false
    /**
     * Null until the add button is tapped for a widget; the same bundle goes to the widget manager
     * as options and later to accept.
     */
    private var extras: Bundle? = null

    /**
     * Besides answering, an invalid request makes this report an error and finish the activity, so
     * a failed readiness check also closes the sheet.
     */
    override val isReady: Boolean get() {
        return if (pinItemRequest.isValid) {
            true
        } else {
            ErrorReporter.showError(this, RuntimeException("Pin request invalid"))
            finish()
            false
        }
    }

    override val container: ViewGroup
        get() = throw NotImplementedError()

    override val sheetTab: SheetTab
        get() = SheetTab.NONE

    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.cancelButton -> finish()
            R.id.addBtn -> {
                when (pinItemRequest.requestType) {
                    // Validity is checked again at tap time rather than relying on the state seen
                    // in onCreate.
                    PinItemRequest.REQUEST_TYPE_SHORTCUT -> if (pinItemRequest.isValid) {
                        pinItemRequest.accept()
                        LauncherShortcuts.startHomeWithAnimation(this)
                    } else {
                        ErrorReporter.showError(this, RuntimeException("Pin request invalid"))
                        finish()
                    }
                    PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                        // A fresh bundle on each tap, so onConfigured adds appWidgetId to the
                        // bundle of the current attempt.
                        extras = Bundle()
                        // Passing this as callback is what routes the finished configuration back
                        // into onConfigured.
                        appComponent.widgetManager.startWidgetCreation(
                            pinItemRequest.getAppWidgetProviderInfo(this),
                            appComponent.shareModel.favoritesFeed,
                            false,
                            activity = this,
                            options = extras,
                            callback = this
                        )
                    }
                    else -> throw SwitchCaseException(pinItemRequest.requestType)
                }
            }
            else -> throw SwitchCaseException(v.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val newRequest = LauncherShortcuts.getPinItemRequest(intent)
        // Returning here leaves pinItemRequest unassigned and skips all view setup.
        if (newRequest == null) {
            ErrorReporter.showError(this, RuntimeException("Pin item request null"))
            finish()
            return
        }
        pinItemRequest = newRequest
        // The theme is set before setContentView so the chosen layout inflates with it.
        setTheme(appComponent.themeHelper.themeResId)
        @LayoutRes val layoutId: Int
        when (newRequest.requestType) {
            PinItemRequest.REQUEST_TYPE_SHORTCUT -> layoutId = R.layout.add_item
            PinItemRequest.REQUEST_TYPE_APPWIDGET -> layoutId = R.layout.add_widget
            else -> {
                ErrorReporter.showError(this, SwitchCaseException(newRequest.requestType))
                finish()
                return
            }
        }
        setContentView(layoutId)
        val iconView = findViewById<AppCompatImageView>(R.id.icon)
        val titleView = findViewById<TextView>(R.id.titleTextView)
        val idView = findViewById<TextView>(R.id.idTextView)
        val addBtn = findViewById<TextView>(R.id.addBtn)
        val cancelButton = findViewById<TextView>(R.id.cancelButton)
        addBtn.setOnClickListener(this@AddItemActivity)
        cancelButton.setOnClickListener(this@AddItemActivity)
        titleView.text = getString(R.string.add_new_item_to_home)
        val bg = findViewById<View>(R.id.bg)
        bg.setOnClickListener { finish() }
        // The backdrop fades in after a 300 ms delay; tapping it dismisses the sheet without
        // accepting.
        createFadeInAnimator(bg).setStartDelay(300).start()
        when (newRequest.requestType) {
            PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                val shortcutItem = ShortcutInfoItem(
                    appComponent,
                    appComponent.preferenceStore2,
                    newRequest.shortcutInfo
                )
                idView.text = shortcutItem.getId()
                launch {
                    // The icon is loaded on the IO dispatcher, and then set on the view back in
                    // the coroutine's original context.
                    val icon = withContext(Dispatchers.IO) { shortcutItem.getIcon(0) }
                    iconView.setImageDrawable(icon)
                }
            }
            PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                val info = newRequest.getAppWidgetProviderInfo(this)
                // For widgets, filling the icon and id views is left to ShortcutPreviewCoroutine.
                launch(block = ShortcutPreviewCoroutine(this, info, iconView, idView))
            }
            else -> throw SwitchCaseException(newRequest.requestType)
        }
    }

    override fun onPause() {
        super.onPause()
        if (closeOnPause) {
            finish()
        }
    }

    /**
     * The flag is set before going home, so the pause caused by the home screen appearing finishes
     * this activity.
     */
    override fun onConfigured(appWidgetId: Int) {
        closeOnPause = true
        extras?.putInt("appWidgetId", appWidgetId)
        pinItemRequest.accept(extras)
        LauncherShortcuts.startHomeWithAnimation(this)
    }

    fun getPinItemRequest() = pinItemRequest

    override val extraSystemUiFlags: Int
        get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
}
