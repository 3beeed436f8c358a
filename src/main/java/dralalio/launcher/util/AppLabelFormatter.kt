package dralalio.launcher.util

import dralalio.launcher.shortcut.ShortcutItem

internal object AppLabelFormatter : (ShortcutItem) -> CharSequence {
    override fun invoke(shortcut: ShortcutItem): CharSequence {
        return "${shortcut.label} (${shortcut.packageName})"
    }
}
