// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

/** Keeps the GeoJSON it was last given; [org.maplibre.android.maps.MapLibreMap.queryRenderedFeatures] reads it. */
class GeoJsonSource(val id: String, features: FeatureCollection) {
    internal var features = features
        private set

    fun setGeoJson(features: FeatureCollection) {
        this.features = features
    }
}
