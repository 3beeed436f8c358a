/*
 * Keeps elements distinct by checking contains before every single-element insert, so each add
 * scans the list. Unindexed addAll routes every element through add, while indexed addAll, set and
 * replaceAll always throw UnsupportedOperationException.
 */
package dralalio.launcher.util

import java.util.ArrayList
import java.util.function.UnaryOperator

/**
 * An [ArrayList] that ignores elements it already contains.
 */
class UniqueArrayList<E> : ArrayList<E> {

    constructor(initialCapacity: Int) : super(initialCapacity)
    constructor()

    override val size: Int
        get() = super.size

    override fun add(index: Int, element: E) {
        if (!contains(element)) {
            super.add(index, element)
        }
    }

    override fun add(element: E): Boolean {
        // A duplicate returns false and leaves the list unchanged, because super.add is never
        // reached.
        return !contains(element) && super.add(element)
    }

    override fun removeAt(index: Int): E {
        return super.removeAt(index)
    }

    override fun addAll(elements: Collection<E>): Boolean {
        var changed = false
        // Adding [a, b, a] to an empty list stores a and b and returns true.
        for (element in elements) {
            if (add(element)) {
                changed = true
            }
        }
        return changed
    }

    override fun addAll(index: Int, elements: Collection<E>): Boolean = throw UnsupportedOperationException()

    override fun set(index: Int, element: E): E = throw UnsupportedOperationException()

    override fun replaceAll(operator: UnaryOperator<E>) = throw UnsupportedOperationException()
}
