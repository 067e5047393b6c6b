/*
 * Computes straight-line (haversine) distances for the two legs of a mailbox → park → front-door
 * connection and builds their captions. triple looks up all three pins, measures each leg with
 * legMeters, which wraps the longitude gap through unwrappedDeltaLng, and formats the results with
 * MailboxProximity.
 */
package com.norvetro.nrlcaroutemap.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Per-leg straight-line distances for the Connect panel, using an
 * antimeridian-safe longitude delta.
 */
object ConnectionLegs {

    const val DISCLAIMER = "Straight-line distance \u2014 not road driving distance or official USPS/RRECS credit."

    data class Leg(
        val fromId: String,
        val toId: String,
        val meters: Double,
        val caption: String,
    )

    data class Triple(val driveToPark: Leg, val walkToDoor: Leg)

    /** Longitude difference wrapped into [-180, 180). */
    fun unwrappedDeltaLng(lng1: Double, lng2: Double): Double {
        /**
         * Kotlin's % keeps the dividend's sign, so adding 540 keeps the value positive first; e.g.
         * 179 to -179 gives -358 → 182 → 182 → 2 degrees.
         */
        return ((lng2 - lng1) % 360.0 + 540.0) % 360.0 - 180.0
    }

    fun legMeters(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        val phi1 = Math.toRadians(fromLat)
        val phi2 = Math.toRadians(toLat)
        val dLat = phi2 - phi1
        val dLng = Math.toRadians(unwrappedDeltaLng(fromLng, toLng))
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(phi1) * cos(phi2) * sin(dLng / 2) * sin(dLng / 2)
        // Clamping stops rounding from pushing a outside [0, 1], where sqrt or asin would return
        // NaN.
        val c = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return MailboxProximity.EARTH_R_M * c
    }

    /** Null when the connection refers to a pin that is not in the list. */
    fun triple(conn: PortableConnection, pins: List<PortablePin>): Triple? {
        // Keys are lowercased so ids match in any case; if two pins share an id, the later pin
        // wins.
        val byId = pins.associateBy { it.id.lowercase() }
        val mb = byId[conn.mailbox.lowercase()] ?: return null
        val pk = byId[conn.park.lowercase()] ?: return null
        val fr = byId[conn.front.lowercase()] ?: return null
        val drive = legMeters(mb.lat, mb.lng, pk.lat, pk.lng)
        val walk = legMeters(pk.lat, pk.lng, fr.lat, fr.lng)
        return Triple(
            driveToPark = Leg(
                conn.mailbox, conn.park, drive,
                "Drive to park: ${MailboxProximity.formatDistance(drive)} ($DISCLAIMER)",
            ),
            walkToDoor = Leg(
                conn.park, conn.front, walk,
                "Walk to door: ${MailboxProximity.formatDistance(walk)} ($DISCLAIMER)",
            ),
        )
    }
}
