package app.launcher

import android.location.Location

/** A place on the globe in degrees, as the weather settings store it. */
data class Coordinates(val latitude: Float, val longitude: Float) {
    constructor(location: Location) : this(location.latitude.toFloat(), location.longitude.toFloat())
}
