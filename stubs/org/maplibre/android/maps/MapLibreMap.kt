// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls. The map keeps a camera, a style and listeners; MapView feeds it touches.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.hypot
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class UiSettings {
    var isAttributionEnabled = true
    var isScrollGesturesEnabled = true
}

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
    val projection = Projection(this, view)
    private var style: Style? = null

    internal val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    internal val idleListeners = mutableListOf<OnCameraIdleListener>()
    internal val clickListeners = mutableListOf<OnMapClickListener>()
    internal val longClickListeners = mutableListOf<OnMapLongClickListener>()

    /** The new style takes over at once; the callback comes from the main looper, as a loaded style would. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val style = Style().also { this.style = it }
        view.mainHandler.post { callback.onStyleLoaded(style) }
    }

    /** Point features of the layers' sources (passing their filters) within [HIT_RADIUS_PX] of [point], nearest first. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        return style.layers.filter { it.id in layerIds }
            .flatMap { layer ->
                style.sources[layer.sourceId]?.features?.features().orEmpty()
                    .filter { layer.filter?.evaluate(it) != false }
            }
            .mapNotNull { feature ->
                val geometry = feature.geometry() as? Point ?: return@mapNotNull null
                val screen = projection.toScreenLocation(LatLng(geometry.latitude(), geometry.longitude()))
                val distance = hypot(screen.x - point.x, screen.y - point.y)
                if (distance <= HIT_RADIUS_PX) feature to distance else null
            }
            .sortedBy { it.second }
            .map { it.first }
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveStartedListeners += listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners += listener
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
        }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    private companion object {
        const val HIT_RADIUS_PX = 8f
    }
}
