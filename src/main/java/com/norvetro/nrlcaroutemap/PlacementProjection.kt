package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.PortableV1

object PlacementProjection {
    // Bottom-center tip of a dragged glyph, given where inside its bounds it was grabbed;
    // null for non-finite input or a grab point outside the bounds.
    fun glyphTip(
        bounds: PlacementBounds,
        grabX: Double,
        grabY: Double,
        pointerX: Double,
        pointerY: Double,
    ): PlacementPixel? {
        val values = listOf(
            bounds.left,
            bounds.top,
            bounds.width,
            bounds.height,
            grabX,
            grabY,
            pointerX,
            pointerY,
        )
        // Checking all eight inputs keeps NaN and infinity out of the arithmetic below.
        if (values.any { !it.isFinite() }) return null
        if (
            bounds.width <= 0.0 ||
            bounds.height <= 0.0 ||
            grabX < 0.0 ||
            grabY < 0.0 ||
            grabX > bounds.width ||
            grabY > bounds.height
        ) {
            return null
        }

        // The pointer minus the grab offset gives the glyph's corner, and the tip is at bottom
        // center. With left 10, top 20, size 40×60, grab (10,50) and pointer (100,200), the tip is
        // (120,230).
        val tipX = bounds.left + pointerX + bounds.width / 2.0 - grabX
        val tipY = bounds.top + pointerY + bounds.height - grabY
        // Finite inputs can still sum to infinity, so the result is checked again.
        return if (tipX.isFinite() && tipY.isFinite()) PlacementPixel(tipX, tipY) else null
    }

    // Maps a window point into the map's local space and projects it; null unless the map is
    // ready, not cancelled, the point lies inside the bounds and the result is a valid coordinate.
    fun project(
        windowX: Double,
        windowY: Double,
        bounds: PlacementBounds,
        ready: Boolean,
        cancelled: Boolean = false,
        projection: (Double, Double) -> PlacementCoordinate?,
    ): PlacementCoordinate? {
        if (cancelled || !ready) return null
        if (!windowX.isFinite() || !windowY.isFinite()) return null
        val left = bounds.left
        val top = bounds.top
        val width = bounds.width
        val height = bounds.height
        if (!left.isFinite() || !top.isFinite() || !width.isFinite() || !height.isFinite()) return null
        if (width <= 0.0 || height <= 0.0) return null
        val localX = windowX - left
        val localY = windowY - top
        if (!localX.isFinite() || !localY.isFinite()) return null
        // Right and bottom edges are exclusive here, so localX == width is outside. glyphTip
        // accepts grabX == width.
        if (localX < 0.0 || localY < 0.0 || localX >= width || localY >= height) return null

        val coordinate = projection(localX, localY) ?: return null
        // Out-of-range coordinates are dropped, not clamped.
        return coordinate.takeIf {
            PortableV1.isValidLat(it.lat) && PortableV1.isValidLng(it.lng)
        }
    }
}
