package app.launcher

import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.SdkVersionFlags
import java.lang.ref.WeakReference

private class ThemeModeBuilder(private val themingManager: ThemingManager, private val theme: Int, val dialog: WeakReference<Any?>?) : Function1<SelectionDialog<Int>.Builder, Unit> {
    override fun invoke(builder: SelectionDialog<Int>.Builder) {
        this.buildThemeItems(builder)
    }

    fun buildThemeItems(builder: SelectionDialog<Int>.Builder) {
        builder.setTitle(R.string.choose_theme)
        builder.addItem(0, title = this.themingManager.backgroundColorLabelFor(0))
        if (SdkVersionFlags.isAtLeastAndroid10) {
            builder.addItem(3, 2131820632)
        }
        builder.addItem(2, title = this.themingManager.backgroundColorLabelFor(2))
        builder.addItem(1, title = this.themingManager.backgroundColorLabelFor(1))
        builder.updateSelection(this.theme)
        builder.setButton(-1, R.string.use_black_theme, summaryRes = R.string.dialog_ok)
        if (this.themingManager.getUseBlackAsDarkThemeOf()) {
            builder.updateSelection(-1)
        }

        builder.setSelectionCallback(callback = BackgroundModeListener(this))
    }
}
