@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // the standard library's throwIndexOverflow, as the library's own IndexingIterator calls it
package app.launcher

class IndexedIterator<T>(private val iterator: Iterator<T>) : kotlin.collections.Iterator<IndexedValue<T>> {
  private var index = 0
  override fun hasNext() = iterator.hasNext()
  override fun next(): IndexedValue<T> {
    // After Int.MAX_VALUE the counter wraps negative; throw rather than yield that index.
    val current = index++
    if (current < 0) throwIndexOverflow()
    return IndexedValue(current, iterator.next())
  }
}
