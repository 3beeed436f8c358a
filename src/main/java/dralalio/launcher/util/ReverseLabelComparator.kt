/*
 * Sorts shortcuts by package name, from high to low.
 */
package dralalio.launcher.util

import dralalio.launcher.shortcut.ShortcutInfo
import java.util.Comparator

// Orders shortcuts by package name, descending.
class ReverseLabelComparator<T : ShortcutInfo> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        // The arguments are swapped to reverse the order, so "b.app" sorts before "a.app".
        return compareValues(rhs.packageName, lhs.packageName)
    }
}
