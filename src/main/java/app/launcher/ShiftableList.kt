/*
 * Sequences that produce shifted copies by an offset to either side.
 */
package app.launcher

interface ShiftableList<T> : ItemSequence<T> {
    fun shiftLeft(offset: Int): ItemSequence<T>

    fun shiftRight(offset: Int): ItemSequence<T>
}
