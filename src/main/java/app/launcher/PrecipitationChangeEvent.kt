package app.launcher

/**
 * Precipitation change event.
 *
 * @property startMillis Event start time in milliseconds.
 * @property endMillis Event end time in milliseconds.
 * @property maxPrecipitationAmount Max precipitation amount.
 */
data class PrecipitationChangeEvent(
    val startMillis: Long,
    val endMillis: Long,
    val maxPrecipitationAmount: Float,
) {
    /**
     * Exact comparison, so any nonzero amount counts as precipitation, including NaN.
     */
    val hasPrecipitation get() = maxPrecipitationAmount != 0f
}
