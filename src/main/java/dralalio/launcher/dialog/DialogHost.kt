/*
 * Gives a dialog presenter what it needs from its surrounding screen: a coroutine scope and
 * lifecycle, the app component, the view container to add sheets to, input handling, the current
 * tab and the owning activity. The weather source and permission manager have default getters that
 * read from appComponent on each access, so implementers need only supply the component. The
 * presenter slot is mutable and nullable, holding whichever sheet presenter is currently attached.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleOwner
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope

interface DialogHost : CoroutineScope, LifecycleOwner {

    val appComponent: LauncherComponent

    fun attachPresenter(sheet: BaseDialogPresenter<out DialogModel>)

    val container: ViewGroup

    /** The weather that a dialog may preview. */
    val weatherSource: app.launcher.AtAGlanceController get() = appComponent.drawerController

    val permissionManager: app.launcher.PermissionManager get() = appComponent.permissionManager

    val inputMethodManager: InputMethodManager

    val sheetTab: SheetTab

    var sheetPresenter: BaseDialogPresenter<out DialogModel>?

    val uiConnection: BaseActivity
}
