/*
 * Turns Android LocationManager updates into LocationReading callbacks for one subscriber on the
 * main looper. subscribe checks the permission and the location service. It then registers one
 * listener with the GPS and network providers under precise permission, or with the network
 * provider alone under approximate permission. It returns a cancellation that unregisters that
 * listener. On denial or provider loss, fail() closes the subscription before reporting, and later
 * position updates are ignored.
 */
package com.norvetro.nrlcaroutemap

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat

class LocationTracker(private val context: Context) : ForegroundLocationSource {
    /**
     * Fine permission wins over coarse, and either one alone gives a result other than NONE.
     */
    override fun permission(): LocationPermission = when {
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED -> LocationPermission.PRECISE
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED -> LocationPermission.APPROXIMATE
        else -> LocationPermission.NONE
    }

    override fun subscribe(receive: (LocationReading) -> Unit): PlacementCancellation {
        // Setup must run on the main thread, the same looper that listener callbacks are delivered
        // on.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (permission() == LocationPermission.NONE) {
            receive(LocationReading.Denied)
            // Nothing was registered, so the returned cancellation has nothing to undo.
            return PlacementCancellation {}
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: run {
                receive(LocationReading.Unavailable)
                return PlacementCancellation {}
            }
        // This flag is shared by close and the listener; once it is true, callbacks are ignored.
        var closed = false
        // The listener is lateinit because close refers to it before the object is built.
        lateinit var listener: LocationListener
        fun close() {
            if (closed) {
                return
            }
            closed = true
            // Errors from removeUpdates are ignored, so closing still marks the subscription done.
            try {
                manager.removeUpdates(listener)
            } catch (e: Exception) {
            }
        }
        fun fail(reading: LocationReading) {
            close()
            receive(reading)
        }
        listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (closed) {
                    return
                }
                // Permission is rechecked on every update, so revoking it while subscribed ends
                // the subscription with Denied.
                if (permission() == LocationPermission.NONE) {
                    fail(LocationReading.Denied)
                    return
                }
                receive(LocationReading.Position(GpsPosition(
                    location.latitude,
                    location.longitude,
                    if (location.hasAccuracy()) {
                        location.accuracy.toDouble()
                    } else {
                        null
                    },
                    location.elapsedRealtimeNanos / 1_000_000)))
            }

            override fun onProviderDisabled(provider: String) {
                if (!closed) {
                    fail(LocationReading.Unavailable)
                }
            }

            @Deprecated("Deprecated in framework")
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
                // Any status other than AVAILABLE ends the subscription with Unavailable.
                if (!closed && status != LocationProvider.AVAILABLE) {
                    fail(LocationReading.Unavailable)
                }
            }
        }
        try {
            // Permission is read again here, so the provider list matches the grant at
            // registration time.
            val candidates = when (permission()) {
                LocationPermission.PRECISE -> listOf(
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER)
                else ->
                    listOf(LocationManager.NETWORK_PROVIDER)
            }
            // Disabled providers are dropped. For example, precise permission with GPS off leaves
            // only the network provider.
            val providers = candidates.filter(manager::isProviderEnabled)
            if (providers.isEmpty()) {
                fail(LocationReading.Unavailable)
                return PlacementCancellation {}
            }
            // Each enabled provider gets the same listener with a 1000 ms minimum interval and a 0
            // m minimum distance.
            providers.forEach { provider ->
                manager.requestLocationUpdates(
                    provider,
                    1_000L,
                    0.0F,
                    listener,
                    Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            // A permission revoked between the check and the request shows up here as Denied.
            fail(LocationReading.Denied)
        } catch (e: Exception) {
            // Any other registration failure reports Unavailable, and close removes any updates
            // that were already registered.
            fail(LocationReading.Unavailable)
        }
        // The caller must invoke this to stop updates. Repeated calls do nothing because close
        // checks the flag.
        return PlacementCancellation(::close)
    }
}
