package com.norvetro.nrlcaroutemap

/**
 * A point in window pixels; PlacementProjection.glyphTip returns one only when both are finite.
 */
data class PlacementPixel(val x: Double, val y: Double)
