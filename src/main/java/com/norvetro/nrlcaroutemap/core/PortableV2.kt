package com.norvetro.nrlcaroutemap.core

/**
 * The nrlca-map/v2 contract. v2 extends v1 with one new top-level key,
 * `connections`: a list of connections, each naming a mailbox, a park point
 * and a front door pin, with an optional box number. This object holds the
 * key sets, the per-connection validation and the v1/v2 migrations.
 */
object PortableV2 {
    /** The v2 schema identifier. */
    const val SCHEMA_ID: String = "nrlca-map/v2"

    /** Top-level keys: every v1 key plus `connections`. */
    val TOP_KEYS: Set<String> = setOf("schema", "id", "name", "updated_at", "view", "pins", "connections")

    /** Keys of one connection object. */
    val CONNECTION_KEYS: Set<String> =
        setOf("id", "mailbox", "park", "front", "box_number")

    /** Cap on stored connections. */
    const val MAX_CONNECTIONS: Int = 500

    /** For each named role: the pin kind its endpoint id must resolve to. */
    val ROLE_KINDS: Map<String, PinKind> = mapOf(
        "mailbox" to PinKind.MAILBOX,
        "park" to PinKind.PARK_POINT,
        "front" to PinKind.FRONT_DOOR,
    )

    /**
     * Checks a document's `connections` against its pins: the connection cap,
     * case-insensitively unique connection ids, each role a UUID that resolves
     * to a pin of the matching kind, three distinct endpoints, no repeated
     * endpoint triple, and a box number within its cap.
     */
    fun validateConnections(
        pins: List<PortablePin>,
        connections: List<PortableConnection>,
    ): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()

        if (connections.size > MAX_CONNECTIONS) {
            issues.add(ValidationIssue("connections", "over the $MAX_CONNECTIONS-connection cap"))
        }

        // With case-insensitive duplicate pin ids, the first pin listed wins when endpoints are
        // resolved.
        val byId = HashMap<String, PortablePin>(pins.size * 2)
        for (pin in pins) byId.putIfAbsent(pin.id.lowercase(), pin)

        val seenConn = HashSet<String>()
        val seenTriples = HashSet<String>()
        connections.forEachIndexed { i, conn ->
            val at = "connections[$i]"
            // Duplicates are caught case-insensitively, even for ids that are not UUIDs.
            if (!seenConn.add(conn.id.lowercase())) {
                issues.add(ValidationIssue("$at.id", "duplicate connection id"))
            }
            val refs = HashMap<String, String>()
            for (role in listOf("mailbox", "park", "front")) {
                val ref = when (role) {
                    "mailbox" -> conn.mailbox
                    "park" -> conn.park
                    else -> conn.front
                }
                // isUuid rejects null, so the ref!! below cannot throw.
                if (!PortableV1.isUuid(ref)) {
                    issues.add(ValidationIssue("$at.$role", "not a UUID"))
                    // A role that fails any check is left out of refs, and that skips the triple
                    // checks below.
                    continue
                }
                val pin = byId[ref!!.lowercase()]
                if (pin == null) {
                    issues.add(ValidationIssue("$at.$role", "no such pin"))
                    continue
                }
                val expected = requireNotNull(ROLE_KINDS[role])
                if (pin.kind != expected) {
                    issues.add(
                        ValidationIssue(
                            "$at.$role",
                            "pin is a ${pin.kind.wire}, not a ${expected.wire}",
                        ),
                    )
                    continue
                }
                // Stored lowercase so triples compare regardless of case.
                refs[role] = ref.lowercase()
            }
            // A connection with any unresolved role is never recorded in seenTriples, so it cannot
            // collide with a later one.
            if (refs.size == 3) {
                val m = refs.getValue("mailbox")
                val p = refs.getValue("park")
                val f = refs.getValue("front")
                if (m == p || m == f || p == f) {
                    issues.add(ValidationIssue(at, "endpoints must be three distinct pins"))
                } else if (!seenTriples.add("$m|$p|$f")) {
                    issues.add(ValidationIssue(at, "duplicate connection"))
                }
            }

            if (conn.boxNumber != null && conn.boxNumber.length > PortableV1.MAX_BOX_NUMBER) {
                issues.add(
                    ValidationIssue("$at.box_number", "not a string within ${PortableV1.MAX_BOX_NUMBER} characters"),
                )
            }
        }
        return issues
    }

    /**
     * The v1→v2 migration: the same geography and ids, `connections: []`,
     * `schema` pointing at v2. Null unless [doc] is a valid v1 document with
     * no connections.
     */
    fun v1ToV2(doc: PortableMap): PortableMap? {
        if (doc.schema != PortableV1.SCHEMA_ID || !doc.isValid) return null
        if (doc.connections.isNotEmpty()) return null
        // The id, name, view and pins carry over unchanged. Only the schema moves.
        return doc.copy(schema = SCHEMA_ID, connections = emptyList())
    }

    /**
     * The v2→v1 demotion: drop `connections` and point the schema back at v1.
     * Null unless [doc] is a valid v2 document. A non-empty connections list
     * is refused unless [dropConnections] is set.
     */
    fun v2ToV1(doc: PortableMap, dropConnections: Boolean = false): PortableMap? {
        // isValid runs the full validation, so an invalid v2 document is never demoted.
        if (doc.schema != SCHEMA_ID || !doc.isValid) return null
        // With dropConnections set, the connections are discarded with no report.
        if (doc.connections.isNotEmpty() && !dropConnections) return null
        return doc.copy(schema = PortableV1.SCHEMA_ID, connections = emptyList())
    }
}
