/*
 * Appends characters into a growable array and returns a copy trimmed to the written length; the
 * starting array's contents count as already written.
 */
package app.launcher

internal class CharArrayBuilder(private var buffer: CharArray) : ArrayBuilder<CharArray>() {

  private var size: Int = buffer.size

  init {
    // initial capacity
    ensureCapacity(10)
  }

  override fun getSize(): Int = size

  fun append(value: Char) {
    ensureCapacity()
    buffer[size++] = value
  }

  override fun toCharArray(): CharArray = buffer.copyOf(size)

  override fun ensureCapacity(newCapacity: Int) {
    if (buffer.size < newCapacity) {
      // Growth at least doubles: a 4-slot buffer asked for 10 becomes 10 slots, and asked for 5
      // becomes 8.
      buffer = buffer.copyOf(maxOf(newCapacity, buffer.size * 2))
    }
  }
}
