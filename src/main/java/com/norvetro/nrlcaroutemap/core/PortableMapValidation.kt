package com.norvetro.nrlcaroutemap.core

/** True when [validate] reports no issues. */
val PortableMap.isValid: Boolean get() = validate().isEmpty()

/**
 * Checks a document and lists every issue found.
 *
 * Requires `schema` to be `nrlca-map/v1` or `nrlca-map/v2`, a non-blank name
 * of at most 80 characters, `updated_at` a full RFC 3339 date-time, an
 * optional view with in-range lat/lng and a zoom 0-19, a pin cap of 500, and
 * per-pin checks — UUID id (case-insensitive duplicates are an issue),
 * in-range finite lat/lng, label and note within their caps.
 *
 * A v1 document must carry no connections. For any other schema the
 * connections are checked by [PortableV2.validateConnections], and every
 * connection id must be a UUID.
 */
fun PortableMap.validate(): List<ValidationIssue> {
    val issues = mutableListOf<ValidationIssue>()

    if (schema != PortableV1.SCHEMA_ID && schema != PortableV2.SCHEMA_ID) {
        issues.add(ValidationIssue("schema", "expected ${PortableV1.SCHEMA_ID} or ${PortableV2.SCHEMA_ID}"))
    }

    // A whitespace-only name counts as blank. The length is in UTF-16 units.
    if (name.isBlank() || name.length > PortableV1.MAX_NAME) {
        issues.add(ValidationIssue("name", "must be 1-${PortableV1.MAX_NAME} characters"))
    }

    if (!PortableV1.isRfc3339DateTime(updatedAt)) {
        issues.add(ValidationIssue("updated_at", "not an RFC 3339 date-time (e.g. 2026-10-10T10:00:00Z)"))
    }

    view?.let { v ->
        if (!PortableV1.isValidLat(v.lat)) issues.add(ValidationIssue("view.lat", "out of range"))
        if (!PortableV1.isValidLng(v.lng)) issues.add(ValidationIssue("view.lng", "out of range"))
        // A null zoom is accepted. Only a present zoom is range-checked.
        if (v.zoom != null && (v.zoom < PortableV1.MIN_ZOOM || v.zoom > PortableV1.MAX_ZOOM)) {
            issues.add(ValidationIssue("view.zoom", "not an integer ${PortableV1.MIN_ZOOM}-${PortableV1.MAX_ZOOM}"))
        }
    }

    // Going over the cap is one issue, and every pin is still checked below.
    if (pins.size > PortableV1.MAX_PINS) {
        issues.add(ValidationIssue("pins", "over the ${PortableV1.MAX_PINS}-pin cap"))
    }

    val seen = HashSet<String>()
    pins.forEachIndexed { i, pin ->
        val at = "pins[$i]"
        if (!PortableV1.isUuid(pin.id)) issues.add(ValidationIssue("$at.id", "not a UUID"))
        // The duplicate check runs even on non-UUID ids. It is keyed on lowercase, so ids
        // differing only in case collide, and only the later pin is flagged.
        if (!seen.add(pin.id.lowercase())) issues.add(ValidationIssue("$at.id", "duplicate pin id"))
        if (!PortableV1.isValidLat(pin.lat)) issues.add(ValidationIssue("$at.lat", "out of range or not finite"))
        if (!PortableV1.isValidLng(pin.lng)) issues.add(ValidationIssue("$at.lng", "out of range or not finite"))
        // Over-long labels and notes are reported here, never truncated. A null value passes.
        if (pin.label != null && pin.label.length > PortableV1.MAX_LABEL) {
            issues.add(ValidationIssue("$at.label", "not a string within ${PortableV1.MAX_LABEL} characters"))
        }
        if (pin.note != null && pin.note.length > PortableV1.MAX_NOTE) {
            issues.add(ValidationIssue("$at.note", "not a string within ${PortableV1.MAX_NOTE} characters"))
        }
    }

    // Any schema other than v1 reaches the connection checks, even one already flagged as unknown.
    if (schema == PortableV1.SCHEMA_ID) {
        if (connections.isNotEmpty()) {
            issues.add(ValidationIssue("connections", "v1 documents carry no connections"))
        }
    } else {
        // validateConnections checks connection ids only for duplicates, so the UUID form is
        // checked here.
        issues.addAll(PortableV2.validateConnections(pins, connections))
        connections.forEachIndexed { i, conn ->
            if (!PortableV1.isUuid(conn.id)) {
                issues.add(ValidationIssue("connections[$i].id", "not a UUID"))
            }
        }
    }

    return issues
}
