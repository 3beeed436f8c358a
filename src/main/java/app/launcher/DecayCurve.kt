package app.launcher

import kotlin.math.pow

/**
 * The weight of a launch made [valueAt]'s months after the usage window opened: it doubles with
 * each month, so that a launch counts half as much as one made a month later.
 */
class DecayCurve(private val halfLifeMonths: Double = 1.0) {
    fun valueAt(months: Double): Double = 2.0.pow(months / halfLifeMonths)
}
