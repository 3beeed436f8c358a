package dralalio.launcher.util

import kotlin.math.max
import kotlin.math.min

@Suppress("unused")
object InterpolationUtil {

    /**
     * Returns the linear interpolation factor of a stamp point between the start and the end.
     */
    fun inverseLerp(start: Float, end: Float, point: Float): Float {
        // Example: start 2, end 6, point 4 gives 0.5. Points outside the range give values below 0
        // or above 1 and are not clamped.
        val rangeSize = end - start
        require(rangeSize != 0f) { "Can't reverse interpolate with domain size of 0" }
        return (point - start) / rangeSize
    }

    /**
     * The subtraction stays in Long and only the difference becomes a Float, so large nearby
     * values such as timestamps keep their spacing.
     */
    fun inverseLerpLong(start: Long, end: Long, point: Long): Float {
        val rangeSize = end - start
        require(rangeSize != 0L) { "Can't reverse interpolate with domain size of 0" }
        return (point - start).toFloat() / rangeSize.toFloat()
    }

    /**
     * Returns [b] clamped to the range from [value] to [a].
     */
    fun clamp(value: Float, a: Float, b: Float): Float = max(value, min(a, b))
}
