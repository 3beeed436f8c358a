/*
 * Dialog model whose presenter is built by a factory passed at construction.
 */
package dralalio.launcher.dialog

class SelectionModel(private val factory: (SelectionModel, DialogHost) -> BaseDialogPresenter<out DialogModel>) :
    DialogModel() {
    override fun createModel(host: DialogHost): BaseDialogPresenter<out DialogModel> {
        // The model passes itself, so the factory receives this instance.
        return factory(this, host)
    }
}
