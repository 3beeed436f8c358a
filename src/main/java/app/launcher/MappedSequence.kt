/*
 * Lazily maps source through transform; each iterator() call opens a new source iterator.
 */
package app.launcher

class MappedSequence<T, R>(
    source: Sequence<T>,
    transform: (T) -> R,
) : Sequence<R> {
    private val source: Sequence<T> = source
    private val transform: (T) -> R = transform

    override fun iterator(): Iterator<R> {
        return MappedIterator()
    }

    private inner class MappedIterator : Iterator<R> {
        private val delegate: Iterator<T> = source.iterator()

        override fun hasNext() = delegate.hasNext()

        /**
         * transform runs only when next() is called, so nothing is computed ahead of demand.
         */
        override fun next() = transform(delegate.next())
    }
}
