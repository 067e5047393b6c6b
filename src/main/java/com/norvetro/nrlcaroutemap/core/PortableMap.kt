/*
 * Holds one portable map document, which PortableJson.parse builds and PortableJson.serialize
 * writes out.
 */
package com.norvetro.nrlcaroutemap.core

/**
 * Connections are serialised only when schema is "nrlca-map/v2", not under the v1 default.
 */
data class PortableMap(
    val schema: String = "nrlca-map/v1",
    val id: String,
    val name: String,
    val updatedAt: String,
    val view: PortableView? = null,
    val pins: List<PortablePin> = emptyList(),
    val connections: List<PortableConnection> = emptyList(),
)
