/*
 * Configures a permission-request dialog. Its positive button hands this object to
 * DeniedDialogHandler, which asks for the permission again through manager and opens the app
 * settings if it is denied for good.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

internal class PermissionRationaleLambda(
    val manager: PermissionManager,
    val requestCode: Int,
    val permission: String
): Function1<ActionDialog.Builder, Unit> {
    override fun invoke(builder: ActionDialog.Builder) = buildDialog(builder)
    fun buildDialog(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.req_permissions)
        builder.setMessage(requestCode)
        // DeniedDialogHandler reads manager and permission back from this instance.
        builder.setPositiveButton(R.string.open, DeniedDialogHandler(this))
        builder.setCancelButton(DismissDialogAction)
    }
}
