/*
 * Collects booleans in a backing array that grows on demand, and toArray returns a copy trimmed to
 * length.
 */
package app.launcher

class BooleanArrayBuilder : ArrayBuilder<BooleanArray> {

    private var data: BooleanArray

    override var length: Int
        private set

    constructor(initial: BooleanArray) : super() {
        data = initial
        length = initial.size
        ensureCapacity(10)
    }

    fun append(element: Boolean) {
        ensureCapacity()
        data[length++] = element
    }

    override fun toArray(): BooleanArray = data.copyOf(length)

    override fun ensureCapacity(capacity: Int) {
        if (data.size < capacity) {  // grow by 2x
            // The new size is the larger of capacity and twice the current size, so size 10 asked
            // for 11 gives 20.
            data = data.copyOf(capacity.coerceAtLeast(data.size * 2))
        }
    }

}
