package dralalio.launcher.util

import app.launcher.AppShortcut

internal object AppLabelFormatter : (AppShortcut) -> CharSequence {
    override fun invoke(shortcut: AppShortcut): CharSequence {
        return "${shortcut.label} (${shortcut.packageName})"
    }
}
