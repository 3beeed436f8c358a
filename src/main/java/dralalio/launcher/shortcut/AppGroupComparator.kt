/*
 * Orders AppGroup items by packageLabel through StringComparisons.compareValues; elements of any
 * other type fail the cast.
 */
package dralalio.launcher.shortcut

import app.launcher.StringComparisons

class AppGroupComparator<T> : Comparator<T> {

    override fun compare(left: T, right: T): Int {
        return StringComparisons.compareValues((left as ShortcutPreviewScreen.AppGroup).packageLabel, (right as ShortcutPreviewScreen.AppGroup).packageLabel)
    }
}
