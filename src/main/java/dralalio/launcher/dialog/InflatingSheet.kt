/*
 * Base presenter for sheets built from a layout resource: a subclass supplies the layout id and
 * calls inflateSheet to create the sheet's root and attach it to the host container.
 */
package dralalio.launcher.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes

abstract class InflatingSheet<DM : DialogModel>(
    host: DialogHost,
    model: DM
) : BaseDialogPresenter<DM>(host, model) {

    @get:LayoutRes
    protected abstract val layoutResId: Int
    protected val inflater: LayoutInflater = host.uiConnection.layoutInflater
    protected open val container: ViewGroup = host.container

    fun inflateSheet(): ViewGroup {
        // Inflating with attachToRoot false lets the container supply layout params without
        // attaching the view, then addView attaches it; the cast fails if the layout root is not a
        // ViewGroup.
        return inflater.inflate(layoutResId, container, false).also(container::addView) as ViewGroup
    }
}
