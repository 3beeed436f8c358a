/*
 * Fills the theme selection dialog in this order: radio buttons valued 0, then 3 (Android 10 and
 * later only), then 2 and 1. The current theme is preselected, followed by a -1 switch for the
 * black theme. A BackgroundModeListener built from this object is set as the completion callback.
 */
package app.launcher

import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.SdkVersionFlags
import java.lang.ref.WeakReference
import android.app.Activity

/**
 * Implementing Function1 lets an instance be passed wherever a function taking the builder is
 * expected; invoke only delegates.
 */
internal class ThemeModeBuilder(internal val themingManager: ThemingManager, internal val theme: Int, val dialog: WeakReference<out Activity>) : Function1<SelectionDialog<Int>.Builder, Unit> {
    override fun invoke(builder: SelectionDialog<Int>.Builder) {
        this.buildThemeItems(builder)
    }

    fun buildThemeItems(builder: SelectionDialog<Int>.Builder) {
        builder.setTitle(R.string.choose_theme)
        builder.addRadioButton(0, title = this.themingManager.backgroundColorLabel(0))
        if (SdkVersionFlags.isAtLeastAndroid10) {
            builder.addRadioButton(3, 2131820632)
        }
        builder.addRadioButton(2, title = this.themingManager.backgroundColorLabel(2))
        builder.addRadioButton(1, title = this.themingManager.backgroundColorLabel(1))
        builder.updateSelection(this.theme)
        builder.addSwitch(-1, R.string.use_black_theme)
        if (this.themingManager.useBlackAsDarkTheme) {
            builder.updateSelection(-1)
        }

        builder.onSelectionComplete(singleSelection = false, callback = BackgroundModeListener(this))
    }
}
