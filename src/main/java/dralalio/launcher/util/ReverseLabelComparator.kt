package dralalio.launcher.util

import dralalio.launcher.shortcut.ShortcutItem
import java.util.Comparator

// Orders shortcuts by package name, descending.
class ReverseLabelComparator<T : ShortcutItem> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        return compareValues(rhs.packageName, lhs.packageName)
    }
}
