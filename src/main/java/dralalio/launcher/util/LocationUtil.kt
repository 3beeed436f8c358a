/*
 * Checks whether device location is turned on and fetches a location from the fused provider as a
 * coroutine. isLocationEnabled picks an API by SDK level. createLocationRequest builds a
 * single-update request for getCurrentLocation, while getLastKnownLocation checks availability
 * before reading the cached fix. Both fetch methods turn a SecurityException into null, and
 * getCurrentLocation also gives null after an 8-second timeout.
 */
package dralalio.launcher.util

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object LocationUtil {
    fun isLocationEnabled(context: Context): Boolean {
        return if(SdkVersionFlags.isAtLeastPie) {
            // On Pie and later the manager's own flag is used, and a missing service counts as
            // disabled.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            locationManager?.isLocationEnabled ?: false
        } else {
            // Older releases read the secure LOCATION_MODE setting, which defaults to off when
            // absent, so any other mode counts as enabled.
            val locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF)
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        }
    }


    fun createLocationRequest(lowPower: Boolean = false): LocationRequest = LocationRequest.create().apply {
        // priority: 104 is low power, 102 is balanced power accuracy
        priority = if(lowPower) 104 else 102
        // One fix is enough, and the 8000 ms expiry matches the timeout in getCurrentLocation.
        numUpdates = 1
        setExpirationDuration(8000L)
    }

    suspend fun getLastKnownLocation(client: FusedLocationProviderClient): Location? = suspendCoroutine { continuation ->
        try {
            // The cached fix is read only when availability reports true, and lastLocation may
            // itself resolve to null.
            client.locationAvailability.addOnSuccessListener { res: LocationAvailability ->
                if(res.isLocationAvailable) {
                    client.lastLocation.addOnSuccessListener { loc: Location? ->
                        continuation.resume(loc)
                    }.addOnFailureListener {
                        continuation.resume(null)
                    }
                } else {
                    continuation.resume(null)
                }
            }.addOnFailureListener {
                continuation.resume(null)
            }
        } catch(e: SecurityException) {
            continuation.resume(null)
        }
    }
    suspend fun getCurrentLocation(client: FusedLocationProviderClient, request: LocationRequest): Location? {
        LauncherShortcuts.assertOnMainThread()
        // If no update arrives within 8 seconds, the block is cancelled and null is returned.
        return withTimeoutOrNull(8_000L) {
            suspendCancellableCoroutine {
                try {
                    // Updates are delivered on the main looper.
                    client.requestLocationUpdates(request, object: LocationCallback() {
                        override fun onLocationResult(result: LocationResult?) {
                            // Both the result and its lastLocation may be null, and either way the
                            // value goes straight to the caller.
                            val last = result?.lastLocation

                            it.resume(last)
                        }
                    }, Looper.getMainLooper())
                } catch(e: SecurityException) {
                    it.resume(null)
                }
            }
        }
    }
}
