/*
 * Base presenter for a dialog page. At construction it registers itself as a FavoritesLayout
 * listener, and onClose cancels its MainScope coroutines and unregisters it. Subclasses implement
 * onContentReady and reuse the focus, back and dismiss helpers.
 */
package dralalio.launcher.dialog

import android.view.View
import android.view.inputmethod.InputMethodManager
import app.launcher.FavoritesLayout
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base implementation for a dialog/ dialog-page.
 */
abstract class BaseDialogPresenter<DM : DialogModel>(
    val host: DialogHost,
    val model: DM
) : FavoritesLayout.LayoutListener {

    abstract fun onContentReady()

    val coroutineScope: CoroutineScope = MainScope()
    val coreHost: LauncherComponent = host.appComponent
    val controller: BaseActivity = host.uiConnection

    /**
     * Paired with removeListener in onClose, so an instance that is never closed stays registered.
     */
    init {
        coreHost.favoritesLayout.addListener(this, false)
    }

    open fun onClose() {
        // Cancel any other work
        coroutineScope.cancel()
        coreHost.favoritesLayout.removeListener(this)
    }

    override fun onLayoutChanged(layout: FavoritesLayout) {
        // We do not react ot this event
    }

    fun focusAndShowInput(inputView: View) {
        inputView.requestFocus()
        host.inputMethodManager.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT)
        // This replaces any focus listener already set on the view, and it hides the keyboard as
        // soon as the view loses focus.
        inputView.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                host.inputMethodManager.hideSoftInputFromWindow(
                    v.windowToken,
                    0
                )
            }
        }
    }

    open fun onBackPressed() = dismiss()

    fun dismiss() {
        coreHost.dialogManager.dismissDialog(model, false)
    }
}
