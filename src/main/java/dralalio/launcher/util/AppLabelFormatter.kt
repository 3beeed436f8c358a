package dralalio.launcher.util

import app.launcher.AppItem

internal object AppLabelFormatter : (AppItem) -> CharSequence {
    override fun invoke(shortcut: AppItem): CharSequence {
        return "${shortcut.label} (${shortcut.packageName})"
    }
}
