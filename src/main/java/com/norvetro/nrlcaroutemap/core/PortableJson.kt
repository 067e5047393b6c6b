package com.norvetro.nrlcaroutemap.core

import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * The `nrlca-map/v1` and `nrlca-map/v2` portable map format:
 * strict parse → validate (collecting *all* problems, never just the first) and
 * canonical serialisation.
 *
 * v2 adds route connections linking three pins — mailbox, park area, and front
 * (street) gate. Lenient import stays part-by-part: problems in one pin or
 * connection never fail the whole file. Text is parsed with [StrictJson].
 */
object PortableJson {

    private val V1_TOP_KEYS = setOf("schema", "id", "name", "updated_at", "view", "pins")
    private val VIEW_KEYS = setOf("lat", "lng", "zoom")
    private val PIN_KEYS = setOf("id", "kind", "lat", "lng", "label", "note")

    /**
     * A missing or non-numeric value becomes NaN; this method records no issue for it.
     */
    private fun asDouble(v: Any?): Double = if (v is Number) v.toDouble() else Double.NaN

    private fun asZoom(v: Any?): Int? {
        if (v !is Number) return null
        val d = v.toDouble()
        // 12.0 gives 12, while 12.5, -1, 20 and NaN give null, since NaN never equals its own
        // floor.
        if (d != floor(d) || d < 0 || d > 19) return null
        return d.toInt()
    }

    /**
     * A missing or JSON-null kind reads as "null" and a number as its text, so connection issues
     * can quote a pin's kind whatever its type.
     */
    private fun rawKindText(v: Any?): String =
        if (v == null || v == JSONObject.NULL) "null" else if (v is String) v else v.toString()

    /**
     * Strictly parse `nrlca-map/v1` or `nrlca-map/v2` text. Returns the
     * document (best-effort, with placeholders for invalid ids and kinds) or
     * null when the text is not a JSON object at all, plus every issue found.
     */
    fun parse(text: String): ParseResult {
        // A leading byte-order mark is rejected up front so the single issue names it instead of
        // leaving it to the parser.
        if (text.isNotEmpty() && text[0] == '\uFEFF') {
            return ParseResult(null, listOf(ValidationIssue("$", "leading byte-order mark: not JSON")))
        }
        val root: JSONObject = try {
            StrictJson.parseValue(text) as? JSONObject
                ?: return ParseResult(null, listOf(ValidationIssue("$", "not an object")))
        } catch (e: StrictJson.ParseException) {
            return ParseResult(null, listOf(ValidationIssue("$", "not JSON: ${e.message}")))
        } catch (e: Exception) {
            // Any other parser exception also becomes a single issue rather than propagating to
            // the caller.
            return ParseResult(null, listOf(ValidationIssue("$", "not JSON: ${e.message}")))
        }
        val issues = mutableListOf<ValidationIssue>()

        val schema = root.opt("schema")
        val isV2 = schema == "nrlca-map/v2"
        // A non-string or unknown schema is reported, and the v1 key set is then used.
        if (schema != "nrlca-map/v1" && !isV2) {
            issues.add(ValidationIssue("schema", "expected nrlca-map/v1 or nrlca-map/v2"))
        }
        val topKeys = if (isV2) PortableV2.TOP_KEYS else V1_TOP_KEYS
        root.keys().forEach { if (!topKeys.contains(it)) issues.add(ValidationIssue(it, "unknown field")) }

        val id = root.opt("id")
        if (!PortableV1.isUuid(id)) issues.add(ValidationIssue("id", "not a UUID"))
        val name = root.opt("name")
        if (name !is String || name.isBlank() || name.length > PortableV1.MAX_NAME)
            issues.add(ValidationIssue("name", "must be 1-80 characters"))
        val updatedAt = root.opt("updated_at")
        if (!PortableV1.isRfc3339DateTime(updatedAt))
            issues.add(ValidationIssue("updated_at", "not an RFC 3339 date-time (e.g. 2026-10-10T10:00:00Z)"))

        var view: PortableView? = null
        if (root.has("view")) {
            val v = root.opt("view")
            if (v !is JSONObject) issues.add(ValidationIssue("view", "not an object"))
            else {
                v.keys().forEach { if (!VIEW_KEYS.contains(it)) issues.add(ValidationIssue("view.$it", "unknown field")) }
                val vlat = asDouble(v.opt("lat"))
                val vlng = asDouble(v.opt("lng"))
                var vzoom: Int? = null
                if (v.has("zoom")) {
                    // An explicit null zoom is reported like any other non-integer; an absent zoom
                    // is allowed.
                    vzoom = asZoom(if (v.isNull("zoom")) null else v.opt("zoom"))
                    if (vzoom == null) issues.add(ValidationIssue("view.zoom", "not an integer 0-19"))
                }
                view = PortableView(vlat, vlng, vzoom)
            }
        }

        val pins = mutableListOf<PortablePin>()
        // Lowercased pin id → raw text of its kind field, used to check the
        // v2 connection slots against the kinds of the pins they reference.
        val rawKinds = HashMap<String, String>()
        val rawPins = root.opt("pins")
        if (rawPins !is JSONArray) {
            issues.add(ValidationIssue("pins", "not an array"))
        } else {
            // Pins over the cap are still parsed so that their own problems are reported too.
            if (rawPins.length() > PortableV1.MAX_PINS) issues.add(ValidationIssue("pins", "over the 500-pin cap"))
            for (i in 0 until rawPins.length()) {
                val at = "pins[$i]"
                val p = rawPins.opt(i)
                if (p !is JSONObject) { issues.add(ValidationIssue(at, "not an object")); continue }
                p.keys().forEach { if (!PIN_KEYS.contains(it)) issues.add(ValidationIssue("$at.$it", "unknown field")) }
                val pid = p.opt("id")
                if (!PortableV1.isUuid(pid)) issues.add(ValidationIssue("$at.id", "not a UUID"))
                val kind = PinKind.fromWire(p.opt("kind"))
                if (kind == null) issues.add(ValidationIssue("$at.kind", "unknown pin kind"))
                // The first pin with a given id, compared case-insensitively, supplies the kind;
                // the raw text is kept even when the kind is unknown.
                if (pid is String) rawKinds.putIfAbsent(pid.lowercase(), rawKindText(p.opt("kind")))
                val plat = asDouble(p.opt("lat"))
                val plng = asDouble(p.opt("lng"))
                val label = p.opt("label")
                if (p.has("label") && label !is String)
                    issues.add(ValidationIssue("$at.label", "not a string within 140 characters"))
                val note = p.opt("note")
                if (p.has("note") && note !is String)
                    issues.add(ValidationIssue("$at.note", "not a string within 500 characters"))
                // The placeholder id carries the index so invalid pins stay distinct, and an
                // unknown kind falls back to MAILBOX.
                pins.add(
                    PortablePin(
                        (pid as? String) ?: "<invalid-id-$i>",
                        kind ?: PinKind.MAILBOX,
                        plat, plng,
                        label as? String,
                        note as? String,
                    ),
                )
            }
        }

        val connections = mutableListOf<PortableConnection>()
        if (isV2) {
            val rawConns = root.opt("connections")
            if (rawConns !is JSONArray) {
                issues.add(ValidationIssue("connections", "not an array"))
            } else {
                for (i in 0 until rawConns.length()) {
                    val at = "connections[$i]"
                    val c = rawConns.opt(i)
                    if (c !is JSONObject) { issues.add(ValidationIssue(at, "not an object")); continue }
                    c.keys().forEach { if (!PortableV2.CONNECTION_KEYS.contains(it)) issues.add(ValidationIssue("$at.$it", "unknown field")) }
                    val cid = c.opt("id")
                    if (!PortableV1.isUuid(cid)) issues.add(ValidationIssue("$at.id", "not a UUID"))
                    val slots = HashMap<String, String>()
                    for (slot in listOf("mailbox", "park", "front")) {
                        val ref = c.opt(slot)
                        if (ref is String && PortableV1.isUuid(ref)) slots[slot] = ref
                        else {
                            issues.add(ValidationIssue("$at.$slot", "not a UUID"))
                            // The "<invalid-" prefix lets the kind check below skip this slot; a
                            // UUID can never start with "<".
                            slots[slot] = "<invalid-$slot-$i>"
                        }
                    }
                    // A valid slot reference must point at a pin of the slot's
                    // kind, judged by the pin's raw kind text. A reference to a
                    // pin that is not in the file is not checked here.
                    for ((slot, role) in PortableV2.ROLE_KINDS) {
                        // The keys of ROLE_KINDS must be among the three slots filled above, or
                        // this throws.
                        val ref = slots[slot]!!
                        if (ref.startsWith("<invalid-")) continue
                        val raw = rawKinds[ref.lowercase()]
                        if (raw != null && raw != role.wire) {
                            issues.add(ValidationIssue("$at.$slot", "pin is a $raw, not a ${role.wire}"))
                        }
                    }
                    val box = c.opt("box_number")
                    if (c.has("box_number") && box !is String)
                        issues.add(ValidationIssue("$at.box_number", "not a string within 40 characters"))
                    connections.add(
                        PortableConnection(
                            (cid as? String) ?: "<invalid-conn-$i>",
                            slots["mailbox"]!!, slots["park"]!!, slots["front"]!!,
                            box as? String,
                        ),
                    )
                }
            }
        }

        // Fields that are missing or of the wrong type become empty strings, so a document is
        // always returned once the text is a JSON object.
        val doc = PortableMap(
            (schema as? String) ?: "",
            (id as? String) ?: "",
            (name as? String) ?: "",
            (updatedAt as? String) ?: "",
            view,
            pins,
            connections,
        )
        // Merge in validate()'s document-level issues, dropping duplicates.
        val all = (issues + doc.validate()).distinct()
        return ParseResult(doc, all)
    }

    /**
     * Canonical serialisation: field order
     * schema, id, name, updated_at, view, pins (id, kind, lat, lng, label,
     * note), then connections for v2; pins in their stored order.
     * 2-space indent.
     */
    fun serialize(doc: PortableMap): String {
        val root = JSONObject()
        root.put("schema", doc.schema)
        root.put("id", doc.id)
        root.put("name", doc.name)
        root.put("updated_at", doc.updatedAt)
        doc.view?.let { v ->
            val o = JSONObject()
            o.put("lat", v.lat)
            o.put("lng", v.lng)
            v.zoom?.let { o.put("zoom", it) }
            root.put("view", o)
        }
        val arr = JSONArray()
        doc.pins.forEach { pn ->
            val o = JSONObject()
            o.put("id", pn.id)
            o.put("kind", pn.kind.wire)
            o.put("lat", pn.lat)
            o.put("lng", pn.lng)
            // The label is always written, while the note and box number are written only when
            // non-empty after sanitising.
            o.put("label", PortableV1.sanitizeLabel(pn.label))
            val note = PortableV1.sanitizeNote(pn.note)
            if (note.isNotEmpty()) o.put("note", note)
            arr.put(o)
        }
        root.put("pins", arr)
        // Connections are written only for v2 documents.
        if (doc.schema == "nrlca-map/v2") {
            val conns = JSONArray()
            doc.connections.forEach { c ->
                val o = JSONObject()
                o.put("id", c.id)
                o.put("mailbox", c.mailbox)
                o.put("park", c.park)
                o.put("front", c.front)
                val box = PortableV1.sanitizeBoxNumber(c.boxNumber)
                if (box.isNotEmpty()) o.put("box_number", box)
                conns.put(o)
            }
            root.put("connections", conns)
        }
        // This runs after toString, so only the final text needs scanning.
        return escapeLoneSurrogates(root.toString(2))
    }

    /**
     * JSONObject.toString does not escape a lone surrogate; it emits the raw
     * code unit, which a strict UTF-8 encoder would replace with U+FFFD.
     * Replace any lone surrogate (a high not followed by a low, or a low on its
     * own) with a `\uXXXX` escape. A valid surrogate pair is left as-is.
     */
    internal fun escapeLoneSurrogates(json: String): String {
        // The first pass only scans; when nothing needs escaping, the input is returned without
        // building a new string.
        var hasLoneSurrogate = false
        var i = 0
        val len = json.length
        while (i < len) {
            val c = json[i]
            if (c.isHighSurrogate()) {
                // A high surrogate directly followed by a low one is a valid pair and is skipped
                // as a unit.
                if (i + 1 < len && json[i + 1].isLowSurrogate()) {
                    i += 2
                } else {
                    hasLoneSurrogate = true
                    break
                }
            } else if (c.isLowSurrogate()) {
                hasLoneSurrogate = true
                break
            } else {
                i++
            }
        }
        if (!hasLoneSurrogate) return json

        val sb = StringBuilder(len + 16)
        i = 0
        while (i < len) {
            val c = json[i]
            if (c.isHighSurrogate()) {
                if (i + 1 < len && json[i + 1].isLowSurrogate()) {
                    sb.append(c)
                    sb.append(json[i + 1])
                    i += 2
                } else {
                    sb.append(String.format(Locale.US, "\\u%04x", c.code))
                    i += 1
                }
            } else if (c.isLowSurrogate()) {
                sb.append(String.format(Locale.US, "\\u%04x", c.code))
                i += 1
            } else {
                sb.append(c)
                i += 1
            }
        }
        return sb.toString()
    }

    /**
     * Decodes `\uXXXX` (or `\UXXXX`) escapes that name a surrogate code unit
     * (U+D800–U+DFFF) back into that raw code unit; all other text, including
     * other escapes, is copied unchanged.
     */
    @Deprecated(
        "Avoid generic unescape after JSON.parse to prevent double decoding literal \\u strings",
    )
    internal fun unescapeLoneSurrogates(s: String): String {
        if (!s.contains("\\u") && !s.contains("\\U")) return s
        val sb = StringBuilder(s.length)
        var i = 0
        val len = s.length
        while (i < len) {
            // i + 5 < len guarantees four characters after the escape prefix for the substring.
            if (i + 5 < len && s[i] == '\\' && (s[i + 1] == 'u' || s[i + 1] == 'U')) {
                val hex = s.substring(i + 2, i + 6)
                val code = hex.toIntOrNull(16)
                if (code != null && code in 0xD800..0xDFFF) {
                    sb.append(code.toChar())
                    i += 6
                    continue
                }
            }
            sb.append(s[i])
            i++
        }
        return sb.toString()
    }

}
