/*
 * Base model for a dialog: it holds an optional selected tab, is not collapsible but is cancelable
 * unless overridden, and builds its own presenter.
 */
package dralalio.launcher.dialog

abstract class DialogModel {
    var selection: SheetTab? = null

    open fun isCollapsible(): Boolean = false

    open fun isCancelable(): Boolean = true

    open fun onReset() {}

    abstract fun createModel(host: DialogHost): BaseDialogPresenter<out DialogModel>
}
