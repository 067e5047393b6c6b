// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
