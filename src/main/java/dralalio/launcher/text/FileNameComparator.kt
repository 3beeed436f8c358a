package dralalio.launcher.text

import java.io.File
import java.util.Comparator

/**
 * Comparator that sorts [File] objects by name.
 */
class FileNameComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // A non-File element throws ClassCastException. Names compare case-sensitively, so "B"
        // sorts before "a".
        val fa = a as File
        val fb = b as File
        return compareValues(fa.name, fb.name)
    }
}
