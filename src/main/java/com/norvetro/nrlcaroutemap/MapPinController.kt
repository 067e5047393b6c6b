package com.norvetro.nrlcaroutemap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.google.gson.JsonObject
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortableConnection
import com.norvetro.nrlcaroutemap.core.PortablePin
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression.eq
import org.maplibre.android.style.expressions.Expression.geometryType
import org.maplibre.android.style.expressions.Expression.get
import org.maplibre.android.style.expressions.Expression.literal
import org.maplibre.android.style.expressions.Expression.switchCase
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Owns the MapLibre map view and renders the portable pin model (one symbol layer per
 * pin kind), connection legs, the live GPS position and the recorded trail; handles
 * tap, long-press and pin-drag editing.
 *
 * While a pin is dragged the MapView's touch listener consumes every event and scroll
 * gestures are disabled; each move projects the finger through [PlacementProjection]
 * and republishes the pin list with the held pin moved.
 *
 * Pin ids are carried in the GeoJSON feature `id` plus a `pin_id` property, so
 * hit-testing reads pins straight off MapLibre's rendered features.
 */
class MapPinController(
    private val context: Context,
    private val onEmptyTap: (Double, Double) -> Unit,
    private val onEmptyLongPress: (Double, Double) -> Unit,
    private val onPinTap: (String) -> Unit,
    private val onPinMoved: (String, Double, Double) -> Unit,
    initialLayer: MapStyle.BaseLayer = MapStyle.BaseLayer.TOPO,
    private val onCameraChanged: ((Double, Double, Int) -> Unit)? = null,
    /** Called when a user gesture starts moving the camera, and at the start of every
     * accepted long-press. */
    private val onManualPan: () -> Unit = {},
    private val onPinDragStarted: () -> Unit = {},
    private val onPinDragCancelled: () -> Unit = {},
    private val onStyleReady: () -> Unit = {},
) {
    /** Non-null while a pin long-press drag is in progress; holds that pin's id. */
    private var draggingId: String? = null
    private var map: MapLibreMap? = null
    private var pinsSource: GeoJsonSource? = null
    private var linesSource: GeoJsonSource? = null
    private var locationSource: GeoJsonSource? = null
    private var trailSource: GeoJsonSource? = null
    private var livePosition: GpsPosition? = null

    private var pins: List<PortablePin> = emptyList()
    private var legs: List<ConnectLeg> = emptyList()
    private var trail: List<RecordedFix> = emptyList()
    private var baseLayer: MapStyle.BaseLayer = initialLayer
    private var styleReady = false
    /** Bumped per setStyle(); style callbacks captured under an older epoch are ignored
     *  rather than mutating the freshly rebuilt source/layer set. */
    private var styleEpoch = 0L
    private var disposed = false
    /** A camera request that arrived before the style was ready; applied when the style loads. */
    private var pendingCamera: CameraPosition? = null
    private var pendingCameraIsGps = false
    /** Set while this class itself issued a camera move, so the camera-idle callback
     *  doesn't report it as a user pan/zoom. Cleared on the next user-gesture
     *  camera-move-start or on camera idle, whichever fires first. */
    private var isProgrammaticCameraMove = false
    /** Last camera-move-start reason code, read back in the camera-idle callback to
     *  tell user gestures apart from programmatic moves. */
    private var lastMoveReason = 0

    // This init block must stay above the mapView property, because initializers run in
    // declaration order and MapLibre has to be initialized before a MapView is constructed.
    init {
        MapLibre.getInstance(context)
    }

    /** The MapLibre view hosted by the screen. */
    val mapView: MapView = MapView(context).apply {
        contentDescription =
            "Route map. Double-tap and hold to place a pin; pins are listed below for screen-reader editing."
        getMapAsync { map ->
            if (disposed) return@getMapAsync
            this@MapPinController.map = map
            map.uiSettings.isAttributionEnabled = true
            loadStyle()
            // Distinguish user gestures from our own programmatic camera moves when
            // the camera settles.
            map.addOnCameraMoveStartedListener { reason ->
                if (disposed) return@addOnCameraMoveStartedListener
                lastMoveReason = reason
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    isProgrammaticCameraMove = false
                    // A user gesture drops a GPS recenter still waiting for the style.
                    if (pendingCameraIsGps) pendingCamera = null
                    onManualPan()
                }
            }
            map.addOnCameraIdleListener {
                if (disposed) return@addOnCameraIdleListener
                // The reason comes from the last move-start. The reset below means an idle with no
                // user-gesture move-start before it is never reported.
                val wasUserGesture = lastMoveReason ==
                    MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE
                val cameraPosition = map.cameraPosition
                val target = cameraPosition.target
                if (target != null && wasUserGesture && !isProgrammaticCameraMove) {
                    onCameraChanged?.invoke(
                        target.latitude,
                        target.longitude,
                        quantizeZoom(cameraPosition.zoom),
                    )
                }
                lastMoveReason = 0
                isProgrammaticCameraMove = false
            }
            map.addOnMapClickListener { latLng ->
                if (!disposed && draggingId == null) {
                    val pinId = queryPin(latLng.latitude, latLng.longitude)
                    if (pinId != null) onPinTap(pinId) else onEmptyTap(latLng.latitude, latLng.longitude)
                }
                true
            }
            map.addOnMapLongClickListener { latLng ->
                if (disposed || !styleReady) return@addOnMapLongClickListener true
                onManualPan()
                val pinId = queryPin(latLng.latitude, latLng.longitude)
                if (pinId != null) {
                    onPinDragStarted()
                    draggingId = pinId
                    // Scrolling stays off until finishStoredDrag, so the map does not pan under a
                    // held pin.
                    map.uiSettings.isScrollGesturesEnabled = false
                } else {
                    onEmptyLongPress(latLng.latitude, latLng.longitude)
                }
                true
            }
        }
        // While a pin drag is in progress, consume every touch event so the map's scroll
        // gesture can't move it and fight the marker.
        setOnTouchListener { _, event ->
            val heldId = draggingId ?: return@setOnTouchListener false
            // Returning false hands the event to the MapView's own gesture handling.
            if (disposed || map == null) return@setOnTouchListener false
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_MOVE -> {
                    val coord = projectLocalPoint(event.x.toDouble(), event.y.toDouble())
                    if (coord != null) {
                        movePinLocal(heldId, coord.lat, coord.lng)
                    } else {
                        // When the finger point cannot be projected, the stored positions are
                        // republished, so the held pin snaps back to where it was before the drag.
                        renderPins(pins)
                    }
                }
                android.view.MotionEvent.ACTION_UP -> finishStoredDrag(
                    cancelled = false,
                    localX = event.x.toDouble(),
                    localY = event.y.toDouble(),
                )
                android.view.MotionEvent.ACTION_CANCEL -> cancelStoredDrag()
            }
            // Every event, including ACTION_DOWN and secondary pointers, is consumed while a drag
            // is active.
            true
        }
    }

    /** Re-style the map from [MapStyle.build]. Called once the map is ready and on every
     *  base-layer change. */
    private fun loadStyle() {
        val map = this.map ?: return
        // Nulling the sources turns any render call made before the new style loads into a
        // state-only update. onStyleLoaded later redraws everything from the stored fields. The
        // epoch check stops an older style's callback from building sources into this one.
        val epoch = ++styleEpoch
        styleReady = false
        pinsSource = null
        linesSource = null
        locationSource = null
        trailSource = null
        map.setStyle(
            Style.Builder().fromJson(MapStyle.build(baseLayer)),
        ) { style ->
            if (!disposed && epoch == styleEpoch) onStyleLoaded(style)
        }
    }

    /** (Re)build sources, legs, pin, position and trail layers once a style is loaded, then
     *  feed the current trail, GPS-position, pin, leg and pending camera state in. */
    private fun onStyleLoaded(style: Style) {
        // Images are registered before the symbol layers that reference them. drawableBitmap
        // throws if a glyph cannot be loaded.
        style.addImage(IMAGE_MAILBOX, drawableBitmap(R.drawable.ic_pin_mailbox))
        style.addImage(IMAGE_PARK, drawableBitmap(R.drawable.ic_pin_park))
        style.addImage(IMAGE_DOOR, drawableBitmap(R.drawable.ic_pin_door))

        pinsSource = GeoJsonSource(
            MapStyle.SOURCE_PINS,
            FeatureCollection.fromFeatures(emptyList()),
        ).also { style.addSource(it) }

        linesSource = GeoJsonSource(
            MapStyle.SOURCE_LINES,
            FeatureCollection.fromFeatures(emptyList()),
        ).also { style.addSource(it) }

        // Layers draw in the order they are added: legs sit under the pin markers, the GPS dot
        // above them, and the trail on top.
        style.addLayer(
            LineLayer(MapStyle.LAYER_LINES, MapStyle.SOURCE_LINES).withProperties(
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineColor(
                    switchCase(
                        eq(get(PROP_LEG), literal(LEG_WALK)),
                        literal(MapStyle.LINE_COLOR_WALK),
                        literal(MapStyle.LINE_COLOR_DRIVE),
                    ),
                ),
                PropertyFactory.lineDasharray(arrayOf(2f, 1.5f)),
                PropertyFactory.lineCap("round"),
            ),
        )

        // One symbol layer per pin kind, filtered on the `kind` property.
        LAYER_ICONS.forEach { (kind, image) ->
            style.addLayer(
                SymbolLayer(MapStyle.pinLayer(kind), MapStyle.SOURCE_PINS)
                    .withFilter(eq(get(PROP_KIND), literal(kind.wire)))
                    .withProperties(
                        // Marker bottom (coordinate) rests on the geometry point.
                        PropertyFactory.iconImage(image),
                        PropertyFactory.iconSize(1.0f),
                        PropertyFactory.iconAnchor("bottom"),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        // Label under the marker foot; optional, so a colliding label is
                        // hidden without hiding its icon.
                        PropertyFactory.textField(get(PROP_LABEL)),
                        PropertyFactory.textSize(12f),
                        PropertyFactory.textOffset(arrayOf(0f, 1.6f)),
                        PropertyFactory.textAnchor("top"),
                        PropertyFactory.textAllowOverlap(false),
                        PropertyFactory.textOptional(true),
                    ),
            )
        }

        locationSource = GeoJsonSource(
            SOURCE_GPS,
            FeatureCollection.fromFeatures(emptyList()),
        ).also { style.addSource(it) }
        style.addLayer(
            CircleLayer(LAYER_GPS, SOURCE_GPS).withProperties(
                PropertyFactory.circleRadius(7f),
                PropertyFactory.circleColor("#1565C0"),
                PropertyFactory.circleStrokeWidth(2f),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
            ),
        )

        trailSource = GeoJsonSource(
            "recorded-trail",
            FeatureCollection.fromFeatures(emptyList()),
        ).also { style.addSource(it) }
        style.addLayer(
            LineLayer("recorded-trail-line", "recorded-trail").withProperties(
                PropertyFactory.lineColor("#D84315"),
                PropertyFactory.lineWidth(4f),
            ),
        )
        style.addLayer(
            // Only the Point features: a circle layer would also dot every vertex of the lines.
            CircleLayer("recorded-trail-endpoint", "recorded-trail").withProperties(
                PropertyFactory.circleColor("#D84315"),
                PropertyFactory.circleRadius(4f),
            ).withFilter(eq(geometryType(), literal("Point"))),
        )

        // styleReady is set before the render calls, so projection and long-press work as soon as
        // the sources hold data. The pending camera is applied last, after the layers exist.
        styleReady = true
        // Read the live host model, not the snapshot captured when the asynchronous
        // setStyle callback was queued.
        renderTrail(trail)
        onStyleReady()
        renderLivePosition(livePosition)
        renderPins(pins)
        renderLegs(legs)
        pendingCamera?.let { map?.cameraPosition = it; pendingCamera = null }
    }

    fun renderTrail(points: List<RecordedFix>) {
        if (disposed) return
        trail = points
        val recordedFeatures = recordedSegments(points).flatMap { segment ->
            buildList {
                // A GeoJSON LineString needs at least two positions. A single-fix segment draws
                // only its endpoint dot.
                if (segment.size >= 2) {
                    add(
                        Feature.fromGeometry(
                            LineString.fromLngLats(segment.map { Point.fromLngLat(it.lng, it.lat) }),
                        ),
                    )
                }
                // Each segment gets its last fix drawn as an endpoint dot.
                add(Feature.fromGeometry(Point.fromLngLat(segment.last().lng, segment.last().lat)))
            }
        }
        // Before the style loads the source is null. The trail is kept and redrawn from
        // onStyleLoaded.
        trailSource?.setGeoJson(FeatureCollection.fromFeatures(recordedFeatures))
    }

    /** Store the host's pin list and push it to the map source. */
    fun renderPins(next: List<PortablePin>) {
        if (disposed) return
        pins = next
        publishPins(next)
    }

    /** Source publication only: pushes pins to the map source and updates the
     * accessibility description without replacing the stored pin list. */
    private fun publishPins(next: List<PortablePin>) {
        mapView.contentDescription =
            "Route map with ${next.size} pins. Double-tap and hold to place a pin; pins are listed below for screen-reader editing."
        // The description is updated even before the source exists. The pins are drawn once the
        // style loads.
        val source = pinsSource ?: return
        val features = next.map { pin ->
            Feature.fromGeometry(
                Point.fromLngLat(pin.lng, pin.lat),
                JsonObject().apply {
                    addProperty(PROP_ID, pin.id)
                    addProperty(PROP_KIND, pin.kind.wire)
                    addProperty(PROP_LABEL, pin.label ?: "")
                },
                pin.id,
            )
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Swap the base layer; the style rebuild restores pins, legs, trail and position. */
    fun setBaseLayer(layer: MapStyle.BaseLayer) {
        if (disposed) return
        baseLayer = layer
        cancelStoredDrag()   // end any pin drag before the style is replaced
        loadStyle()
    }

    fun moveCamera(lat: Double, lng: Double, zoom: Double) {
        moveCameraInternal(lat, lng, zoom, gps = false)
    }

    fun centerLivePosition(position: GpsPosition) {
        moveCameraInternal(position.lat, position.lng, 15.0, gps = true)
    }

    private fun moveCameraInternal(lat: Double, lng: Double, zoom: Double, gps: Boolean) {
        if (disposed) return
        // Flag the move as programmatic before issuing it, so the camera callbacks
        // don't report it as a user gesture.
        isProgrammaticCameraMove = true
        // This drops a gesture reason left over from an earlier move, so the idle that follows
        // this move is not taken for a user pan.
        lastMoveReason = 0
        val position = CameraPosition.Builder()
            .target(LatLng(lat, lng))
            .zoom(zoom)
            .build()
        val mapLibreMap = map
        // The flag is recorded even when the move is applied at once. Only the last request before
        // the style loads is kept, and a later plain moveCamera clears the GPS mark, so a user
        // gesture no longer drops it.
        pendingCameraIsGps = gps
        if (mapLibreMap != null && styleReady) {
            pendingCamera = null
            mapLibreMap.cameraPosition = position
        } else pendingCamera = position
    }

    /** Drops a pending camera move that came from [centerLivePosition]. */
    fun cancelGpsCamera() {
        // Only a pending move that came from centerLivePosition is dropped. A pending moveCamera
        // request survives.
        if (pendingCameraIsGps) pendingCamera = null
    }

    fun renderLivePosition(position: GpsPosition?) {
        if (disposed) return
        livePosition = position
        // Losing the fix also drops a GPS recenter that is still waiting for the style.
        if (position == null) cancelGpsCamera()
        val features = position?.let {
            listOf(Feature.fromGeometry(Point.fromLngLat(it.lng, it.lat)))
        }.orEmpty()
        locationSource?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Project a view-local point to geographic coordinates (pin drag).
     *  Null while the style is not interactive or the map cannot resolve the point. */
    private fun projectLocalPoint(x: Double, y: Double): PlacementCoordinate? =
        PlacementProjection.project(
            windowX = x,
            windowY = y,
            bounds = PlacementBounds(0.0, 0.0, mapView.width.toDouble(), mapView.height.toDouble()),
            ready = !disposed && styleReady,
            projection = { px, py ->
                val lngLat = map
                    ?.projection
                    ?.fromScreenLocation(PointF(px.toFloat(), py.toFloat()))
                PlacementCoordinate(lngLat?.latitude ?: return@project null, lngLat.longitude)
            },
        )

    /** Commit (or cancel) an open selector drag at the window point, against the map's
     *  bounds in window coordinates. */
    fun dropSelector(
        session: PlacementSession,
        drag: PlacementSession.Drag,
        windowX: Double,
        windowY: Double,
        cancelled: Boolean = false,
    ): Boolean {
        // The view's top-left corner in window coordinates, used as the origin of the drop bounds.
        val origin = IntArray(2).also { mapView.getLocationInWindow(it) }
        return session.drop(
            drag = drag,
            windowX = windowX,
            windowY = windowY,
            bounds = PlacementBounds(
                left = origin[0].toDouble(),
                top = origin[1].toDouble(),
                width = mapView.width.toDouble(),
                height = mapView.height.toDouble(),
            ),
            ready = !disposed && styleReady && map != null,
            cancelled = cancelled,
        ) { x, y ->
            val lngLat = map
                ?.projection
                ?.fromScreenLocation(PointF(x.toFloat(), y.toFloat()))
            PlacementCoordinate(lngLat?.latitude ?: return@drop null, lngLat.longitude)
        }
    }

    /** Abort a pin drag without committing: drop the drag, re-enable scrolling,
     *  and put the in-flight local position back from the stored list. */
    fun cancelStoredDrag() = finishStoredDrag(cancelled = true, localX = 0.0, localY = 0.0)

    private fun finishStoredDrag(cancelled: Boolean, localX: Double, localY: Double) {
        val dragId = draggingId ?: return
        // draggingId is cleared before anything else, so a second finish (for example from
        // setBaseLayer or dispose) returns at once. The touch listener also goes back to passing
        // events through.
        draggingId = null
        map?.uiSettings?.isScrollGesturesEnabled = true
        StoredPinRelease.finish(
            cancelled = cancelled,
            project = { projectLocalPoint(localX, localY) },
            commit = {
                onPinMoved(dragId, it.lat, it.lng)
                renderPins(pins)
            },
            abort = {
                renderPins(pins)
                onPinDragCancelled()
            },
        )
    }

    /** Ends any pin drag and destroys the map view; bumping the style epoch turns any
     * already queued style callback into a no-op. */
    fun dispose() {
        if (disposed) return
        // The drag is cancelled while disposed is still false, because renderPins returns early
        // once disposed and the held pin could not be put back.
        cancelStoredDrag()
        disposed = true
        styleEpoch += 1
        pendingCamera = null
        mapView.onDestroy()
    }

    /** Drag frame: publish the pin list with the held pin moved, without replacing the
     *  stored list. */
    private fun movePinLocal(id: String, lat: Double, lng: Double) {
        // Only the published features move. The stored list keeps the pre-drag positions, so a
        // cancel restores them with renderPins(pins).
        publishPins(pins.map { if (it.id == id) it.copy(lat = lat, lng = lng) else it })
    }

    /** First pin marker under a point, read off MapLibre's rendered features. */
    private fun queryPin(lat: Double, lng: Double): String? {
        val map = map ?: return null
        // The tap arrives as a LatLng and is converted back to a screen point for the
        // rendered-feature query.
        val screen = map.projection.toScreenLocation(LatLng(lat, lng))
        val feature = map.queryRenderedFeatures(
            screen,
            *PinKind.entries.map { MapStyle.pinLayer(it) }.toTypedArray(),
        ).firstOrNull()
        // The feature id is the pin id set in publishPins. Only pin layers are queried, so legs,
        // the trail and the GPS dot never count as pin hits.
        return feature?.id()
    }

    // error() throws IllegalStateException, so a missing drawable fails style loading instead of
    // showing a blank marker.
    private fun drawableBitmap(resId: Int): Bitmap =
        AppCompatResources.getDrawable(context, resId)?.toBitmap()
            ?: error("missing pin glyph $resId")

    fun renderLegs(next: List<ConnectLeg>) {
        if (disposed) return
        legs = next
        val source = linesSource ?: return
        val features = next.map { leg ->
            Feature.fromGeometry(
                LineString.fromLngLats(
                    listOf(
                        Point.fromLngLat(leg.fromLng, leg.fromLat),
                        Point.fromLngLat(leg.toLng, leg.toLat),
                    ),
                ),
                JsonObject().apply {
                    addProperty(PROP_LEG, leg.leg)
                    addProperty(PROP_CONN, leg.connectionId)
                },
                "${leg.connectionId}:${leg.leg}",
            )
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    companion object {
        const val IMAGE_PARK = "pin-park"
        const val IMAGE_MAILBOX = "pin-mailbox"
        const val IMAGE_DOOR = "pin-door"
        const val SOURCE_GPS = "foreground-gps-position"
        const val LAYER_GPS = "foreground-gps-marker"
        const val PROP_ID = "pin_id"
        const val PROP_KIND = "kind"
        const val PROP_LABEL = "label"
        const val PROP_CONN = "connection"
        const val PROP_LEG = "leg"
        const val LEG_DRIVE = "drive"
        const val LEG_WALK = "walk"

        /** Marker image per pin-kind layer. */
        val LAYER_ICONS = listOf(
            PinKind.MAILBOX to IMAGE_MAILBOX,
            PinKind.PARK_POINT to IMAGE_PARK,
            PinKind.FRONT_DOOR to IMAGE_DOOR,
        )

        /**
         * Leg trace for a connection: drive mailbox->park, walk park->front door.
         * Empty when any endpoint id has no matching pin (ids compared
         * case-insensitively), so a dangling reference never draws a broken leg.
         */
        fun legsFor(conn: PortableConnection, pins: List<PortablePin>): List<ConnectLeg> {
            // If two pins share an id when case is ignored, the later one in the list wins.
            val byId = pins.associateBy { it.id.lowercase() }
            val m = byId[conn.mailbox.lowercase()] ?: return emptyList()
            val p = byId[conn.park.lowercase()] ?: return emptyList()
            val f = byId[conn.front.lowercase()] ?: return emptyList()
            return listOf(
                ConnectLeg(conn.id, LEG_DRIVE, m.lat, m.lng, p.lat, p.lng),
                ConnectLeg(conn.id, LEG_WALK, p.lat, p.lng, f.lat, f.lng),
            )
        }

        /**
         * The zoom is rounded to the nearest integer and clamped to 0..19. For example, 14.5 gives
         * 15, 21.3 gives 19, and -0.4 gives 0.
         */
        fun quantizeZoom(zoom: Double): Int = Math.round(zoom).toInt().coerceIn(0, 19)
    }
}
