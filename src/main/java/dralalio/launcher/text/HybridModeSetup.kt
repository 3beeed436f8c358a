package dralalio.launcher.text

import dralalio.launcher.dialog.ActionDialog

/**
 * Fills the hybrid mode dialog with its toggle; the font option is applied again on dismiss.
 */
internal class HybridModeSetup(private val prompt: EventHandler) : (ActionDialog.Builder) -> Unit {

	override fun invoke(builder: ActionDialog.Builder) {
		builder.setTitle(2131820804)
		builder.setMessage(2131820805)
		builder.setCheckboxRes(2131820804, prompt.fontManager.isHybridModeEnabledFor())
		// The setting is stored on every toggle, not on dismiss.
		builder.setCheckedAction { checked ->
			prompt.fontManager.setHybridModeFor(checked)
		}
		// Dismissal always reopens the font picker, whatever the toggle state.
		builder.setDismissAction { prompt.fontManager.showFontPicker(prompt.launcher) }
	}
}
