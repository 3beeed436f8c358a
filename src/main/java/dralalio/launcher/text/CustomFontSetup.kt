package dralalio.launcher.text

import android.content.Intent
import android.text.SpannableStringBuilder
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.LinkOpener
import java.lang.ref.WeakReference

/**
 * Fills the custom font dialog: description with help link, the file picker
 * button when custom fonts are available, and the apply actions.
 */
internal class CustomFontSetup(
	private val fontManager: FontManager,
	private val component: LauncherComponent
) : (ActionDialog.Builder) -> Unit {

	override fun invoke(builder: ActionDialog.Builder) {
		builder.setTitle(2131820799)
		builder.setCancelable()

		val message = SpannableStringBuilder()

		message.append(fontManager.getContextAccessor().getString(2131820801))
		message.append(' ')

		LinkOpener.appendLearnMoreLink(fontManager.getContextAccessor(), message, "https://help.app.example/article/79-custom-fonts")
		builder.setMessage(message, true)

		// The file picker button appears only when the purchase flags are enabled; otherwise a
		// promo takes its place, so the dialog offers no way to pick a font file.
		if (fontManager.getPurchaseManager().getPurchaseFlags().enabled) {
			builder.setPositiveButton(2131820800) { _ ->
				// Let the user pick any openable file as the font source; 5404 is the request code
				fontManager.getActivityHost().notifyActivities { reference: WeakReference<BaseActivity> ->
					reference.get()?.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType("*/*"), 5404)
				}
			}
		} else {
			builder.setPromo(fontManager.getPurchaseManager())
		}

		// Cancelling, or unchecking the action, returns to the font picker; a checked action
		// leaves the dialog as it is.
		builder.setCancelButton { _ -> fontManager.showFontPicker(component) }
		builder.setCheckedAction { isChecked ->
			if (!isChecked) fontManager.showFontPicker(component)
		}
	}
}
