package dralalio.launcher.text

import dralalio.launcher.dialog.ActionDialog

/**
 * Fills the hybrid mode dialog with its toggle; the font option is applied again on dismiss.
 */
internal class HybridModeSetup(private val prompt: HybridModePrompt) : (ActionDialog.Builder) -> Unit {

	override fun invoke(builder: ActionDialog.Builder) {
		builder.setTitle(2131820804)
		builder.setFooter(2131820805)
		builder.setCheckedAction(prompt.component.label, prompt.fontManager.isHybridModeEnabled(), action = { _, checked ->
			prompt.fontManager.setHybridMode(checked)
		})
		builder.setDismissAction { _, _ -> prompt.fontManager.onFontOptionSelected(prompt.component) }
	}
}
