/*
 * Growable float buffer that starts from the given values, appends more one at a time, and builds
 * a copy trimmed to the used length.
 */
package app.launcher

import kotlin.math.max

internal class FloatArrayBuilder(initial: FloatArray) : ArrayBuilder<FloatArray>() {

    private var data = initial
    private var size = initial.size

    init {
        ensureCapacity(10)
    }

    override fun getSize() = size

    override fun ensureCapacity(minCapacity: Int) {
        if (data.size < minCapacity) {
            // Grows to at least double; for example, a capacity of 10 that needs 11 becomes 20.
            data = data.copyOf(max(minCapacity, data.size * 2))
        }
    }

    fun add(value: Float) {
        ensureCapacity()
        data[size++] = value
    }

    override fun build(): FloatArray {
        return data.copyOf(size)
    }

}
