package com.norvetro.nrlcaroutemap

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Records which session asked, and at which intent, then asks Android for location; the
 * launcher's result hands that identity back to [PlacementSession.permissionResult].
 */
internal fun requestLocationPermission(
    permissionRequest: Array<Pair<PlacementSession, Long>?>,
    placement: PlacementSession,
    launcher: ActivityResultLauncher<Array<String>>,
) {
    permissionRequest[0] = placement to placement.permissionIdentity()
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ),
    )
}

/**
 * The editor for one saved map: builds the view model, the map controller and the placement
 * session, joins their callbacks, and hands them to [MapEditorScreenContent].
 */
@Composable
fun MapEditorScreen(repo: MapRepository, mapId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Kept by the back-stack entry, where ConnectionsSection's viewModel() finds the same one.
    val vm: EditorViewModel = viewModel { EditorViewModel(repo) }
    val state = vm.state.collectAsState()
    LaunchedEffect(vm, mapId) { vm.load(mapId) }
    // The style saved for this map; an unreadable or missing preference gives the default layer.
    val baseLayer =
        remember(mapId) {
            mutableStateOf(
                MapStyle.BaseLayer.fromId(
                    repo.savedEditorPreferences().getOrNull()?.layers?.get(mapId),
                ),
            )
        }
    // Controller and session call each other, so they are built together. Composition runs on
    // the main thread, which becomes the session's owner thread. Callbacks read the state at call
    // time; the load epoch is the one the screen last drew.
    val (controller, placement) =
        remember(vm, mapId) {
            lateinit var session: PlacementSession
            val mapController =
                MapPinController(
                    context,
                    onEmptyTap = { _, _ -> vm.selectPin(null) },
                    onEmptyLongPress = { lat, lng ->
                        session.manualPlacement(state.value.placementKind, lat, lng)
                    },
                    onPinTap = { id ->
                        if (state.value.connectStep != null) vm.tapConnectPin(id) else
                            vm.selectPin(id)
                    },
                    onPinMoved = vm::movePin,
                    initialLayer = baseLayer.value,
                    onCameraChanged = { lat, lng, zoom ->
                        vm.updateCameraView(lat, lng, zoom, mapId, state.value.loadEpoch)
                    },
                    onManualPan = { session.manualPan() },
                    onPinDragCancelled = vm::revertDrag,
                    onStyleReady = { session.replayPosition() },
                )
            session =
                PlacementSession(
                    mapId,
                    LocationTracker(context),
                    AndroidPlacementClock(),
                    selectKind = vm::setPlacementKind,
                    showPosition = mapController::renderLivePosition,
                    center = mapController::centerLivePosition,
                    place = { id, kind, lat, lng, origin ->
                        vm.placePin(kind, lat, lng, origin, id, state.value.loadEpoch)
                    },
                )
            mapController to session
        }
    // GPS runs only while the screen is resumed.
    LifecycleResumeEffect(placement) {
        placement.setForeground(true)
        onPauseOrDispose { placement.setForeground(false) }
    }
    DisposableEffect(controller, placement) {
        onDispose {
            placement.dispose()
            controller.dispose()
        }
    }
    val permissionRequest = remember { arrayOfNulls<Pair<PlacementSession, Long>>(1) }
    // The session drops an answer whose intent has moved on.
    val locationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            permissionRequest[0]?.let { (session, identity) -> session.permissionResult(identity) }
        }
    val previewTrace = remember(mapId) { mutableStateOf<RecordedTrace?>(null) }
    val s = state.value
    val pins = s.doc?.pins.orEmpty()
    val conns = s.doc?.connections.orEmpty()
    // savedVersion bumps with every shown document and on revertDrag, which asks for a redraw.
    LaunchedEffect(controller, s.savedVersion) {
        controller.renderPins(pins)
        controller.renderLegs(conns.flatMap { MapPinController.legsFor(it, pins) })
    }
    LaunchedEffect(controller, previewTrace.value) {
        controller.renderTrail(previewTrace.value?.points.orEmpty())
    }
    // Only a load moves the camera to the saved view; later saves of the view come from the camera.
    // A view saved without a zoom opens at 14, as Find all frames pins.
    LaunchedEffect(controller, s.loadEpoch) {
        s.doc?.view?.let { controller.moveCamera(it.lat, it.lng, (it.zoom ?: 14).toDouble()) }
    }
    val confirmDeletePin = remember { mutableStateOf<String?>(null) }
    val content =
        MapEditorScreenContent(
            editorOrigin = remember { mutableStateOf(Offset.Zero) },
            repo = repo,
            mapId = mapId,
            baseLayer = baseLayer,
            controller = controller,
            vm = vm,
            previewTrace = previewTrace,
            placement = placement,
            permissionRequest = permissionRequest,
            locationPermission = locationPermission,
            state = state,
            selectorPreview = remember { mutableStateOf(null) },
            editorEpoch = s.loadEpoch,
            conns = conns,
            pins = pins,
            gps = placement.state.collectAsState(),
            confirmDeletePin = confirmDeletePin,
            // The drag preview is drawn 48dp square.
            glyphPixels = with(LocalDensity.current) { 48.dp.toPx() },
        )
    Scaffold(
        topBar = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                    ) {
                        Text("Back")
                    }
                    Text(s.doc?.name.orEmpty(), style = MaterialTheme.typography.titleLarge)
                }
                // An error is shown before a notice; Dismiss clears both.
                (s.error ?: s.notice)?.let { message ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            message,
                            color =
                                if (s.error != null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    Color.Unspecified
                                },
                            modifier =
                                Modifier.weight(1f)
                                    .semantics { liveRegion = LiveRegionMode.Polite },
                        )
                        TextButton(
                            onClick = remember(vm) { vm::clearMessage },
                            modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                        ) {
                            Text("Dismiss")
                        }
                    }
                }
            }
        },
    ) { padding ->
        content(padding)
    }
    confirmDeletePin.value?.let { id ->
        ConfirmDeleteDialog(
            "Delete pin?",
            "The pin and any connections that used it are removed; other pins and links are kept.",
            onDelete = {
                vm.deletePin(id)
                confirmDeletePin.value = null
            },
            onKeep = { confirmDeletePin.value = null },
        )
    }
}
