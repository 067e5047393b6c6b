// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls. The view draws nothing; its touches drive the map's listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.camera.CameraPosition

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val map = MapLibreMap(this)
    private var panning = false

    // A tap is taken on lift (no double-tap zoom here), a long press after the long-press
    // timeout, and a one-finger scroll pans the camera.
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val latLng = map.projection.fromScreenLocation(PointF(e.x, e.y))
            map.clickListeners.forEach { it.onMapClick(latLng) }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val latLng = map.projection.fromScreenLocation(PointF(e.x, e.y))
            map.longClickListeners.forEach { it.onMapLongClick(latLng) }
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!map.uiSettings.isScrollGesturesEnabled || e2.pointerCount != 1) return false
            if (!panning) {
                panning = true
                map.moveStartedListeners.forEach {
                    it.onCameraMoveStarted(MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE)
                }
            }
            // The content follows the finger: the new target is what sat under the shifted centre.
            val target = map.projection.fromScreenLocation(PointF(width / 2f + distanceX, height / 2f + distanceY))
            map.cameraPosition = CameraPosition.Builder().target(target).zoom(map.cameraPosition.zoom).build()
            return true
        }
    }).apply { setOnDoubleTapListener(null) }

    /** Hands over the map from the main looper, once the view exists. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post { callback.onMapReady(map) }
    }

    /** Drops map-ready and style callbacks not yet delivered. */
    fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        if (panning && (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)) {
            panning = false
            map.idleListeners.forEach { it.onCameraIdle() }
        }
        return true
    }
}
