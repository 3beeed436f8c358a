package dralalio.launcher.dialog

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Shows the launcher's dialogs one at a time on the activity in front (the [DialogHost] that
 * registered last). Each dialog is a [DialogModel] that the host turns into its presenter; the
 * model outlives the activity, so that a recreated activity shows it again. The back key closes
 * the dialog shown, when it can be cancelled.
 */
class DialogManager(private val context: Context) {
    private val hosts = mutableListOf<WeakReference<DialogHost>>()
    private var current: DialogModel? = null

    fun register(host: DialogHost) {
        hosts.removeAll { it.get() == null }
        hosts.add(WeakReference(host))
        // A waiting dialog shows once the host's onCreate has made its views, on a host of its tab
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            if (frontHost() === host) current?.takeIf { hostOf(it) === host }?.let { present(host, it) }
        }
    }

    /** Shows an [ActionDialog] that [configure] fills in. */
    fun show(cancelable: Boolean = true, configure: ActionDialog.Builder.() -> Unit) =
        showDialog(ActionDialog(context, cancelable, configure))

    fun show(configure: ActionDialog.Builder.() -> Unit) = show(true, configure)

    /** The rate prompt: Play's review flow, at most once a week unless [force]d. */
    fun showRateDialog(force: Boolean) = dralalio.launcher.core.LauncherApplication.getComponent(context).homeScreenManager.showRatePrompt(force = force)

    /** The notification history's name for [showAlertDialog]. */
    fun dismissDialog(configure: (ActionDialog.Builder) -> Unit) = showAlertDialog(configure)

    /** The same dialog, for callers that configure the builder as a parameter. */
    fun showAlertDialog(configure: (ActionDialog.Builder) -> Unit) = show(true, configure)

    /** The dialog showing, if any. */
    val model: DialogModel? get() = current

    /** The activities that host dialogs, the front one last. */
    val activities get() = hosts.mapNotNull { it.get()?.uiConnection }.map { WeakReference(it) }

    fun show(model: DialogModel) = showDialog(model)

    /** Hidden, the dialog showing is closed. */
    fun setVisible(visible: Boolean) {
        if (!visible) current?.let { dismissDialog(it, true) }
    }

    /** Shows [model]; a dialog that shows one from its action (the menu's confirmations) gives way to it. */
    fun showDialog(model: DialogModel) = replaceCurrent(model)

    /** Shows the dialog that [create] makes for the host. */
    fun showDialog(create: (DialogHost) -> DialogModel) {
        val host = frontHost() ?: return
        showDialog(create(host))
    }

    /** Closes the dialog showing, if any, and shows [model] in its place. */
    fun replaceCurrent(model: DialogModel) {
        current?.let { dismissDialog(it, false) }
        current = model
        hostOf(model)?.let { present(it, model) }
    }

    fun dismissDialog(model: DialogModel, animate: Boolean) {
        if (current !== model) return
        current = null
        model.onReset()
        val host = hostOf(model) ?: return
        val presenter = host.sheetPresenter
        if (presenter != null && presenter.model === model) {
            host.sheetPresenter = null
            presenter.onClose()
        }
    }

    /** Closes the dialog showing when it can be cancelled; true when a dialog took the key. */
    fun handleBackPressed(): Boolean {
        val model = current ?: return false
        if (model.selection != null && frontHost()?.sheetTab != model.selection) return false
        if (model.isCancelable()) dismissDialog(model, true)
        return true
    }

    /** The activity in front: the last registered one that is not closing. */
    private fun frontHost(): DialogHost? = hosts.asReversed().firstNotNullOfOrNull { ref ->
        ref.get()?.takeIf { host -> (host as? android.app.Activity)?.let { !it.isFinishing && !it.isDestroyed } ?: true }
    }

    /** A dialog belongs to the tab (home, settings, pro screen) of the activity in front when it was shown. */
    private fun hostOf(model: DialogModel): DialogHost? {
        if (model.selection == null) model.selection = frontHost()?.sheetTab
        return hosts.asReversed().firstNotNullOfOrNull { ref -> ref.get()?.takeIf { it.sheetTab == model.selection } }
    }

    private fun present(host: DialogHost, model: DialogModel) {
        host.sheetPresenter?.onClose()
        host.attachPresenter(model.createModel(host))
    }
}
