/*
 * Descending comparator for comparables; reversing it returns the natural ascending comparator
 * rather than a wrapper.
 */
package app.launcher

import java.util.Comparator

internal object ReverseNaturalOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any>> = naturalOrder()
}
