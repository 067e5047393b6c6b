// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls.
package org.maplibre.android.maps

import android.graphics.PointF
import android.view.View
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import org.maplibre.android.geometry.LatLng

/** Web Mercator with 512-pixel tiles at the camera zoom; the camera target sits at the view's centre. */
class Projection internal constructor(private val map: MapLibreMap, private val view: View) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val (x, y) = world(latLng)
        val (cx, cy) = world(target())
        return PointF((x - cx + view.width / 2.0).toFloat(), (y - cy + view.height / 2.0).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val (cx, cy) = world(target())
        val x = cx + point.x - view.width / 2.0
        val y = cy + point.y - view.height / 2.0
        val size = worldSize()
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / size)))), x / size * 360 - 180)
    }

    private fun target() = map.cameraPosition.target ?: LatLng(0.0, 0.0)

    private fun worldSize() = 512 * 2.0.pow(map.cameraPosition.zoom)

    /** World pixel of a lat/lng: (0, 0) is the north-west corner. */
    private fun world(latLng: LatLng): Pair<Double, Double> {
        val size = worldSize()
        val sinLat = sin(Math.toRadians(latLng.latitude))
        return Pair(
            (latLng.longitude + 180) / 360 * size,
            (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * size,
        )
    }
}
