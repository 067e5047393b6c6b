/*
 * Holds one GPS fix and decides whether it is current enough to use.
 */
package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.PortableV1

data class GpsPosition(
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Double?,
    /** Timestamp in elapsed milliseconds; zero or future values never count as fresh. */
    val elapsedMillis: Long,
) {
    fun isFresh(now: Long): Boolean {
        // A fix without a reported accuracy is never fresh.
        val accuracy = accuracyMeters ?: return false
        // Coordinates must be in range, accuracy finite and non-negative, and the age, now minus
        // elapsedMillis, within PlacementSession.MAX_FIX_AGE_MS.
        return PortableV1.isValidLat(lat) && PortableV1.isValidLng(lng) &&
            !accuracy.isInfinite() && !accuracy.isNaN() && accuracy >= 0.0 &&
            elapsedMillis > 0L && now >= elapsedMillis &&
            now - elapsedMillis <= PlacementSession.MAX_FIX_AGE_MS
    }
}
