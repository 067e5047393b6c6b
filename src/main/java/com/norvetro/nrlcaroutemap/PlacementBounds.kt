/*
 * Rectangle as top-left corner plus size, validated by PlacementProjection.
 */
package com.norvetro.nrlcaroutemap

data class PlacementBounds(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
)
