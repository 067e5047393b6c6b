package com.norvetro.nrlcaroutemap.core

import java.util.UUID

/**
 * The nrlca-map/v1 exchange format: its schema id, field caps and the shared
 * field checks. It carries raw WGS-84 pin coordinates, so it works against
 * any basemap.
 */
object PortableV1 {
    /** The schema identifier this build reads and writes. */
    const val SCHEMA_ID: String = "nrlca-map/v1"

    /** Maximum number of pins in one document. */
    const val MAX_PINS: Int = 500

    /** Field length caps. */
    const val MAX_LABEL: Int = 140
    const val MAX_NOTE: Int = 500
    const val MAX_NAME: Int = 80

    /** Length cap for a connection's box number. */
    const val MAX_BOX_NUMBER: Int = 40

    const val MIN_ZOOM: Int = 0
    const val MAX_ZOOM: Int = 19

    /**
     * Latitude is capped at ±85, not ±90, so pins and views beyond that fail validation. Both
     * bounds are inclusive.
     */
    const val MIN_LAT: Double = -85.0
    const val MAX_LAT: Double = 85.0
    const val MIN_LNG: Double = -180.0
    const val MAX_LNG: Double = 180.0

    /** Largest accepted import file, in bytes. */
    const val MAX_IMPORT_BYTES: Int = 8_388_608

    /**
     * NaN and infinities are rejected here, as are values outside the inclusive bounds.
     */
    fun isValidLat(v: Double): Boolean = !v.isInfinite() && !v.isNaN() && v >= MIN_LAT && v <= MAX_LAT

    fun isValidLng(v: Double): Boolean = !v.isInfinite() && !v.isNaN() && v >= MIN_LNG && v <= MAX_LNG

    // Five groups, 8-4-4-4-12 hex. Version/variant bits are not enforced.
    private val uuidRe: Regex = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    // RFC 3339 date-time with a numeric offset or Z.
    private val rfc3339Re: Regex = Regex(
        "^(\\d{4})-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])T([01]\\d|2[0-3]):([0-5]\\d):([0-5]\\d)(\\.\\d+)?(Z|[+-]([01]\\d|2[0-3]):([0-5]\\d))$",
    )

    /** True when [v] is a string in 8-4-4-4-12 hex UUID form, in any case. */
    fun isUuid(v: Any?): Boolean = v is String && uuidRe.matches(v)

    // A random v4 UUID.
    fun newUuid(): String = UUID.randomUUID().toString()

    /**
     * Shared label bounds so the view-models and the portable layer agree on
     * what is kept: null becomes empty, then truncate to [MAX_LABEL] without
     * splitting a surrogate pair.
     */
    fun sanitizeLabel(v: String?): String = truncateUnits(v ?: "", MAX_LABEL)

    /** Same bounds as [sanitizeLabel], for the free-text note field. */
    fun sanitizeNote(v: String?): String = truncateUnits(v ?: "", MAX_NOTE)

    /**
     * Lengths are UTF-16 code units, not characters, so an emoji counts as two toward the cap.
     */
    private fun truncateUnits(s: String, max: Int): String {
        if (s.length <= max) return s
        var end = max
        // If the cut would leave a lone high surrogate, drop it as well, so the result can be one
        // unit short. With max 140 and an emoji starting at index 139, the result keeps 139 units.
        if (Character.isHighSurrogate(s[end - 1]))
            end -= 1
        return s.substring(0, end)
    }

    /** True when a label is blank after sanitizing. */
    fun isBlankLabel(label: String?): Boolean = sanitizeLabel(label).isBlank()

    /** Same bounds as [sanitizeLabel], for box numbers. */
    fun sanitizeBoxNumber(v: String?): String = truncateUnits(v ?: "", MAX_BOX_NUMBER)

    /** True when [v] is an RFC 3339 date-time (numeric offset or Z) naming a real calendar day. */
    fun isRfc3339DateTime(v: Any?): Boolean {
        // Non-strings, including null, are never date-times.
        if (v !is String) return false
        val m = rfc3339Re.matchEntire(v) ?: return false
        val year = m.groupValues[1].toInt()
        val month = m.groupValues[2].toInt()
        val day = m.groupValues[3].toInt()
        // Gregorian rule: 2000 is a leap year, 1900 is not.
        val leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
        // The regex already limits month to 01-12 and day to 01-31, so only overflow within a
        // month remains. For example, 2026-02-30 is rejected.
        val dim = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        return day <= dim[month - 1]
    }
}
