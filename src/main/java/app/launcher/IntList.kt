/*
 * Growable int list where the elements passed in already count as added, appends go after them,
 * and toArray copies out only the used part.
 */
package app.launcher

import kotlin.math.max

class IntList(private var data: IntArray) : ArrayBuilder<IntArray>() {
    private var length: Int = data.size

    init {
        @Suppress("LeakingThis")
        ensureCapacity(10)
    }

    override val size: Int
        get() = length

    fun add(value: Int) {
        ensureCapacity()
        data[length++] = value
    }

    override fun toArray(): IntArray {
        return data.copyOf(size)
    }

    override fun ensureCapacity(capacity: Int){
        if (data.size < capacity)
            // For example, a 4-slot array asked for 10 grows to max(10, 8) = 10 slots.
            data = data.copyOf(max(capacity, this.data.size * 2))
    }
}
