// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls. A style draws nothing: it keeps its sources and layers.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource

class Style internal constructor() {
    internal val sources = mutableMapOf<String, GeoJsonSource>()
    internal val layers = mutableListOf<Layer>()

    /** Images are only drawn, so none is kept. */
    fun addImage(name: String, image: Bitmap) {}

    fun addSource(source: GeoJsonSource) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers += layer
    }

    /** The style JSON describes the raster base map, which is never drawn, so it is not kept. */
    class Builder {
        fun fromJson(json: String) = this
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
