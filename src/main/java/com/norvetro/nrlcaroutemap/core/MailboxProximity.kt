package com.norvetro.nrlcaroutemap.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * MailboxProximity: pure, UI-agnostic core of the ADVISORY pin-proximity
 * hint: flag any two MAILBOX pins sitting closer than about 5 feet
 * (~1.524 m), so the user sees that one box likely already exists. This
 * is ONLY a hint and never a save gate.
 *
 * ONLY mailbox↔mailbox pairs are warnable — park↔mailbox or
 * front↔mailbox pairs are outside this hint's scope and are silently
 * skipped (never reported), even if they sit this close together.
 */
object MailboxProximity {

    /** ~5 ft advisory threshold for the duplicate-mailbox hint. */
    const val THRESHOLD_M = 1.524

    /** Small distance tolerance, meters. */
    const val EPS_M = 1e-6

    /** Mean Earth radius, meters. */
    const val EARTH_R_M = 6_371_000.0

    /** One advisory pair. first/secondId are pin ids in the order the
     *  pair was encountered. Advisory only — never a save gate. */
    data class Warning(val firstId: String, val secondId: String, val text: String)

    /** Great-circle distance in meters between two lat/lng points, via the
     *  haversine formula. */
    fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val f1 = Math.toRadians(lat1)
        val f2 = Math.toRadians(lat2)
        val df = f2 - f1
        val dl = Math.toRadians(lng2 - lng1)
        val h = sin(df / 2) * sin(df / 2) +
            cos(f1) * cos(f2) * sin(dl / 2) * sin(dl / 2)
        /**
         * Rounding can push h just past 1 for near-antipodal points, which would make asin return
         * NaN.
         */
        return EARTH_R_M * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Is `m` advisory-close (strictly under the threshold less a tiny
     *  tolerance)? */
    fun isClose(m: Double): Boolean = m < 1.523999

    /** MAILBOX↔mailbox advisory pairs in [pins] that are close per
     *  [isClose], excluding pairs that share an id. Pairs are reported in
     *  the order encountered. ADVISORY ONLY — never a save gate. */
    fun warnings(pins: List<PortablePin>): List<Warning> {
        // Indices below are positions among mailbox pins only, which nameOf uses for "Mailbox N".
        val mail = pins.filter { it.kind == PinKind.MAILBOX }
        val out = mutableListOf<Warning>()
        for (i in mail.indices) {
            // Starting at i + 1 reports each unordered pair once and never pairs a pin with
            // itself.
            for (j in i + 1 until mail.size) {
                val a = mail[i]
                val b = mail[j]
                // Distinct entries that share an id are treated as the same pin.
                if (a.id == b.id) continue // same pin
                val dm = meters(a.lat, a.lng, b.lat, b.lng)
                // The cutoff 1.523999 equals THRESHOLD_M minus EPS_M, so a pair exactly 1.524 m
                // apart is not flagged.
                if (!isClose(dm)) continue // not close enough
                out.add(Warning(a.id, b.id, describe(a, b, i, j, dm)))
            }
        }
        return out
    }

    /** "Mailbox “label”" when the pin is labeled, "Mailbox N" when not
     *  (1-based position among the mailbox pins). */
    private fun nameOf(pin: PortablePin, index: Int): String =
        if (pin.label.isNullOrBlank()) "Mailbox ${index + 1}" else "Mailbox “${pin.label}”"

    /** Builds the user-facing warning sentence for one pair. */
    private fun describe(
        a: PortablePin, b: PortablePin,
        ai: Int, bi: Int, dm: Double,
    ): String = "${nameOf(a, ai)} and ${nameOf(b, bi)} are about ${formatDistance(dm)} apart " +
        "(straight-line estimate — not road driving distance)."

    /** "x.x ft" under 10 ft, "N ft" under 1000 ft, "x.xx mi" above. */
    fun formatDistance(meters: Double): String {
        // For example, 500 m is 1640.4 ft, which prints as "0.31 mi".
        val feet = meters * 3.28084
        return when {
            // Formatting uses the default locale, so the decimal separator can vary.
            feet < 10.0 -> "%.1f ft".format(feet)
            feet < 1000.0 -> "%.0f ft".format(feet)
            else -> "%.2f mi".format(feet / 5280.0)
        }
    }
}
