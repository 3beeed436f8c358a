package dralalio.launcher.util

import app.launcher.AppItem
import java.util.Comparator

// Orders shortcuts by package name, descending.
class ReverseLabelComparator<T : AppItem> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        return compareValues(rhs.packageName, lhs.packageName)
    }
}
