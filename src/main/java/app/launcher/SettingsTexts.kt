package app.launcher

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.graphics.Typeface
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.DialogHost

/** [textTitle] put into the string [formatRes] beside the small bold badge [badgeRes] (the settings' "Pro" title). */
fun Context.withProBadge(formatRes: Int, badgeRes: Int, textTitle: CharSequence): CharSequence {
    val badge = getString(badgeRes)
    val text = getString(formatRes, textTitle, badge)
    val start = text.lastIndexOf(badge)
    return SpannableStringBuilder(text).apply {
        if (start >= 0) {
            setSpan(StyleSpan(Typeface.BOLD), start, start + badge.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(0.7f), start, start + badge.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

/** [text], then the string [res] filled with the string [argRes] (how to turn a missing service on). */
fun Context.getStringWithArgs(res: Int, argRes: Int, text: CharSequence): CharSequence =
    "$text\n\n${getString(res, getString(argRes))}"

/** Tells what the Google button does once it is turned on. */
fun GoogleButtonDialog(host: DialogHost) = ActionDialog(host.appComponent.context, true) {
    setTitle(dralalio.launcher.R.string.google_button)
    setMessage(dralalio.launcher.R.string.google_button_dialog)
    positiveButton(android.R.string.ok)
}

/** Tells how the launcher works with the system's gesture navigation. */
fun GestureDialog(host: DialogHost) = ActionDialog(host.appComponent.context, true) {
    setTitle(dralalio.launcher.R.string.gesture_navigation_support)
    setMessage(dralalio.launcher.R.string.gesture_navigation_dialog)
    positiveButton(android.R.string.ok)
}

/** The look section: the theme, the text colour, the icon pack, the icon shape and the font. */
class LookSettingsScreen(appCore: LauncherComponent) : BasePreferenceScreen(appCore, "KEY_SCREEN_LOOK") {
    override val screenId: String get() = "pref_screen_look"

    override fun buildPreference(builder: PreferenceScreen.PreferenceScreenBuilder): PreferenceScreen {
        val screen = PreferenceScreen.PreferenceScreenBuilder(builder, key)
        screen.setTitle(dralalio.launcher.R.string.look_and_feel)
        // The theme (dark, black, light or following the wallpaper) and the text colour of the home
        screen.addItem(PreferenceItem("KEY_THEME").apply {
            setTitle(dralalio.launcher.R.string.choose_theme)
            setOnClickListener { _, clickEvent ->
                appCore.themeManager().showThemeDialog(java.lang.ref.WeakReference(clickEvent.view.context as android.app.Activity))
                false
            }
        })
        screen.addItem(PreferenceItem("KEY_TEXT_COLOR").apply {
            setTitle(dralalio.launcher.R.string.theme_dark_text)
            setOnClickListener { _, _ ->
                appCore.themeManager().showDarkTextDialog()
                false
            }
        })
        // The icon pack, the icon shape and the font (the first commit's dialogs, which only its look screen named)
        screen.addItem(PreferenceItem("KEY_ICON_PACK").apply {
            setTitle(dralalio.launcher.R.string.icon_packs)
            setSummary(appCore.getIconPackChooser().iconPackLabel)
            setOnClickListener { _, _ ->
                appCore.getIconPackChooser().showIconPackDialog()
                false
            }
        })
        screen.addItem(PreferenceItem("KEY_ICON_SHAPE").apply {
            setTitle(dralalio.launcher.R.string.shape_title)
            setSummary(appCore.iconManager.shapeLabelRes)
            setOnClickListener { _, _ ->
                appCore.iconManager.showIconDialog(appCore)
                false
            }
        })
        screen.addItem(PreferenceItem("KEY_FONT").apply {
            setTitle(dralalio.launcher.R.string.settings_typography)
            setSummary(appCore.textEditor.getCurrentFontName())
            setOnClickListener { _, _ ->
                appCore.textEditor.showFontPicker(appCore)
                false
            }
        })
        return screen.build().also { builder.add(it) }
    }
}
