package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.uq20O3tmNc
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope

interface DialogHost : CoroutineScope, uq20O3tmNc {

    fun getAppComponent(): LauncherComponent

    fun attachPresenter(sheet: BaseDialogPresenter<out DialogModel>)

    fun getContainer(): ViewGroup

    fun getInputMethodManager(): InputMethodManager

    fun getTab(): SheetTab

    fun getPresenter(): BaseDialogPresenter<out DialogModel>

    fun getUiConnection(): BaseActivity
}
