package com.norvetro.nrlcaroutemap.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Best-effort importer for the legacy map format. NEVER throws on
 * malformed or non-object JSON. Invalid or out-of-range pins are dropped
 * (recorded for the caller); an empty result is invalid.
 */
object LegacyMigrate {
    data class DroppedPin(val index: Int, val reason: String)

    /**
     * doc is null on every failure; reason is empty only on success, and dropped can be non-empty
     * either way.
     */
    data class Result(val doc: PortableMap?, val reason: String, val dropped: List<DroppedPin> = emptyList())

    // Numbers pass through; strings must be non-blank AND parse; anything
    // else is NaN (then dropped as an out-of-range coordinate).
    private fun num(v: Any?): Double = when (v) {
        is Number -> v.toDouble()
        is String -> if (v.isBlank()) Double.NaN else (v.toDoubleOrNull() ?: Double.NaN)
        else -> Double.NaN
    }

    fun migrate(rawText: String): Result {
        // A parse failure is reported as "not an object"...
        val parsed = try {
            StrictJson.parseValue(rawText)
        } catch (e: Exception) {
            return Result(null, "not an object")
        }
        // ...as is a valid top-level scalar (e.g. "5", "true", "\"x\""):
        // null doc so the caller never writes an empty map.
        val o = parsed as? JSONObject ?: return Result(null, "not an object")
        // Required top-level id/name.
        val id = o.opt("id")
        if (id !is String || id.isEmpty()) return Result(null, "missing id")
        val name = o.opt("name")
        if (name !is String || name.isEmpty()) return Result(null, "missing name")
        val ptsArr = o.opt("points")
        // Over 500 points rejects the whole file rather than truncating it.
        if (ptsArr !is JSONArray || ptsArr.length() > PortableV1.MAX_PINS) return Result(null, "pins missing or over cap")

        // Each point is checked independently; a bad point is a per-point
        // drop, not a whole-file failure.
        val pins = mutableListOf<PortablePin>()
        val dropped = mutableListOf<DroppedPin>()
        for (i in 0 until ptsArr.length()) {
            val p = ptsArr.opt(i)
            if (p !is JSONObject) {
                dropped.add(DroppedPin(i, "pin not an object"))
                continue
            }
            val lat = num(p.opt("lat"))
            val lng = num(p.opt("lng"))
            if (!PortableV1.isValidLat(lat) || !PortableV1.isValidLng(lng)) {
                dropped.add(DroppedPin(i, "pin coordinates out of range"))
                continue
            }
            // An unknown or missing kind falls back to MAILBOX instead of dropping the pin.
            val kind = PinKind.fromWire(p.opt("kind")) ?: PinKind.MAILBOX
            val labelRaw = p.opt("label")
            // Absent or JSON-null labels become empty; other non-strings are stringified, so 5
            // becomes "5".
            val label = PortableV1.sanitizeLabel(if (labelRaw == null || labelRaw == JSONObject.NULL) "" else labelRaw.toString())
            val noteRaw = p.opt("note")
            // A non-string or empty note is stored as no note.
            val note = if (noteRaw is String && noteRaw.isNotEmpty()) PortableV1.sanitizeNote(noteRaw) else null
            // Every pin gets a fresh id; legacy pin ids are not carried over.
            pins.add(PortablePin(id = PortableV1.newUuid(), kind = kind, lat = lat, lng = lng, label = label, note = note))
        }
        // The drop list is still returned so the caller can explain the failure.
        if (pins.isEmpty()) return Result(null, "zero loadable pins", dropped)

        val updatedAt = o.opt("updatedAt")
        // A missing or non-RFC 3339 timestamp is replaced with the import time.
        val ua = if (PortableV1.isRfc3339DateTime(updatedAt)) updatedAt as String else Instant.now().toString()
        // A non-UUID legacy id is replaced; the name is also cut to 80 characters below.
        val mapId = if (PortableV1.isUuid(id)) id else PortableV1.newUuid()
        // The remaining map fields keep their defaults.
        return Result(
            doc = PortableMap(
                id = mapId,
                name = name.take(PortableV1.MAX_NAME),
                updatedAt = ua,
                pins = pins,
            ),
            reason = "",
            dropped = dropped,
        )
    }
}
