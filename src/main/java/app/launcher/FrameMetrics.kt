/*
 * Immutable holder of a count, speed, ratio, enabled flag and time span.
 */
package app.launcher

class FrameMetrics(val count: Int, val speed: Float, val ratio: Float, val enabled: Boolean, val startTime: Long, val endTime: Long)
