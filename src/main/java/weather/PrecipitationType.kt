package weather

/** What falls, as the forecast's icons show it. */
enum class PrecipitationType {
    NONE,
    RAIN,
    SNOW,
    RAIN_AND_SNOW,
    RAIN_AND_THUNDER
}
