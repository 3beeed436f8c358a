/*
 * Formats a shortcut as its label followed by its package name in parentheses, e.g. "Mail
 * (x.mail)".
 */
package dralalio.launcher.util

import dralalio.launcher.shortcut.ShortcutInfo

internal object AppLabelFormatter : (ShortcutInfo) -> CharSequence {
    override fun invoke(shortcut: ShortcutInfo): CharSequence {
        return "${shortcut.label} (${shortcut.packageName})"
    }
}
