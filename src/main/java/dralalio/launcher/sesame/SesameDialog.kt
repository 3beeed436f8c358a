/*
 * Fills an action dialog for the Sesame integration from three flags: edge support, the permission
 * prompt and the connection state. The message and buttons are chosen from these flags. Button
 * handlers call back into SesameIntegration to enable or disable Sesame, or to record a prompt as
 * seen or dismissed. dialogRef is only passed on to setSesameEnabled.
 */
package dralalio.launcher.sesame

import dralalio.launcher.sesame.SesameIntegration
import android.content.Context
import android.text.SpannableStringBuilder
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.util.LinkOpener
import java.lang.ref.WeakReference

/** Fills the Sesame integration dialog. */
internal class SesameDialog(
    val integration: SesameIntegration,
    val context: Context,
    val permissionPrompt: Boolean,
    val edgeSupported: Boolean,
    val connected: Boolean,
    val dialogRef: WeakReference<*>
) : (ActionDialog.Builder) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(2131821010)
        builder.setCancelable()
        builder.setIcon(2131231058)
        // When isEdgeSupportedOf is true, the message gets a learn-more link. Otherwise the dialog
        // shows a plain message and a button that opens the help article in a custom tab.
        if (integration.isEdgeSupportedOf) {
            val learnMore = context.getText(2131821101)
            val message = SpannableStringBuilder()
            message.append(learnMore)
            message.append('\n')
            LinkOpener.appendLearnMoreLink(context, message, "https://help.app.example/article/20-sesame-integration")
            // Permission text is added only when both permissionPrompt and edgeSupported are true.
            if (permissionPrompt && edgeSupported) {
                message.append('\n')
                message.append(context.getText(2131821102))
                message.append(' ')
                message.append(context.getString(2131821103, context.getString(2131821006)))
            }
            builder.setMessage(message, true)
            // When connected, the positive button has no handler. When not connected, it enables
            // Sesame. Without the permission prompt, a promo replaces the positive button.
            if (permissionPrompt) {
                if (connected) {
                    builder.setPositiveButton(2131820649)
                } else {
                    builder.setPositiveButton(2131820643) { _ ->
                        integration.setSesameEnabled(true, dialogRef)
                    }
                }
            } else {
                builder.setPromo(integration.coreOf.purchaseManager, false)
            }
        } else {
            builder.setMessage(2131821101)
            builder.setPositiveButton(2131820650) { _ ->
                LinkOpener.openCustomTab(context, "https://help.app.example/article/20-sesame-integration")
            }
        }
        // The negative button depends only on connected. It disables Sesame, or it records the
        // current prompt and calls the matching show method.
        if (connected) {
            builder.setNegativeButton(2131820641) { _ ->
                integration.setSesameEnabled(false, dialogRef)
            }
        } else {
            builder.setNegativeButton(2131820648) { _ ->
                if (permissionPrompt) {
                    integration.setPermissionSeenOf(true)
                    integration.showPermissionPromptOf()
                } else {
                    integration.savePromotionDismissedOf(true)
                    integration.showPromoPromptOf()
                }
            }
        }
    }
}
