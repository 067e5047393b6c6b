package com.norvetro.nrlcaroutemap.core

/**
 * One mapped location: a raw WGS-84 pin of a given [kind], with an optional
 * label and note.
 *
 * Which pins are wired together is carried by [PortableConnection] rows in
 * the document itself (schema v2).
 */
data class PortablePin(
    val id: String,
    val kind: PinKind,
    val lat: Double,
    val lng: Double,
    val label: String? = null,
    val note: String? = null,
)
