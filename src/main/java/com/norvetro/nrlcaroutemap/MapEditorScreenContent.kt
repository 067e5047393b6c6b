/*
 * Builds the map editor screen: a scrolling column of controls above an embedded map view, plus a
 * floating pin glyph drawn over everything while a selector preview exists. All shared state and
 * helpers arrive through the constructor and are read during composition; calling the instance
 * with scaffold padding draws the screen. Button actions go to the view model (saving,
 * connections, undo, camera state), the placement session (GPS placement, re-centering,
 * cancelling) and the pin controller (base layer, camera moves). The root box writes its window
 * position into editorOrigin, which the overlay later subtracts to turn window coordinates into
 * box-local offsets.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortableConnection
import com.norvetro.nrlcaroutemap.core.PortablePin
import kotlin.math.roundToInt

/**
 * The State and MutableState fields are holders shared with the caller, so writes made here to
 * editorOrigin, baseLayer, previewTrace and selectorPreview reach every other reader of the same
 * holder. pins, conns, mapId, editorEpoch and glyphPixels are plain values fixed for the life of
 * this instance, so every lambda below that is remembered with them as keys is rebuilt only when a
 * new value comes in.
 */
internal class MapEditorScreenContent(
    private val editorOrigin: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    private val repo: MapRepository,
    private val mapId: String,
    private val baseLayer: androidx.compose.runtime.MutableState<MapStyle.BaseLayer>,
    private val controller: MapPinController,
    private val vm: EditorViewModel,
    private val previewTrace: androidx.compose.runtime.MutableState<RecordedTrace?>,
    private val placement: PlacementSession,
    private val permissionRequest: Array<Pair<PlacementSession, Long>?>,
    private val locationPermission: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val state: androidx.compose.runtime.State<com.norvetro.nrlcaroutemap.EditorViewModel.UiState>,
    private val selectorPreview: androidx.compose.runtime.MutableState<SelectorPreview?>,
    private val editorEpoch: Long,
    private val conns: List<PortableConnection>,
    private val pins: List<PortablePin>,
    private val gps: androidx.compose.runtime.State<PlacementSession.State>,
    private val confirmDeletePin: androidx.compose.runtime.MutableState<String?>,
    private val glyphPixels: Float,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .onGloballyPositioned {
                        // This runs after each layout pass, so the origin follows scrolling
                        // parents and padding changes; the overlay at the bottom of this method
                        // depends on it being current.
                        editorOrigin.value = it.positionInWindow()
                    },
        ) {
            // The whole control column scrolls as one unit, which is why the pin list further down
            // must be given a fixed height.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            ) {
                // Style picker: the chosen base layer is remembered per map; if that cannot be
                // saved, the previous style stays.
                val layer = baseLayer.value
                // baseLayer and the controller change only after rememberEditor reports success,
                // so the picker, the map and the stored preference move together; on failure none
                // of them change. This lambda is not remembered, so a new one is made on every
                // recomposition.
                val onLayerPicked =
                    { picked: com.norvetro.nrlcaroutemap.MapStyle.BaseLayer ->
                        if (repo.rememberEditor(mapId, picked.id).isSuccess) {
                            baseLayer.value = picked
                            controller.setBaseLayer(picked)
                        } else {
                            // The error goes to the view model, which presumably surfaces it in
                            // its UI state; baseLayer still holds the previous layer.
                            vm.postError(
                                "Style could not be saved; kept the previous style and preferences.",
                            )
                        }
                    }
                BaseLayerPicker(layer, onLayerPicked)
                // Save button and save status; unconfirmed edit fields are not saved.
                Row(
                    verticalAlignment = androidx.compose.ui.Alignment.Top,
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                ) {
                    // Remembering by vm keeps the same click lambda across recompositions; saving
                    // is possible only once a document is loaded, since enabled is false while doc
                    // is null.
                    TextButton(
                        onClick = remember(vm) { { vm.saveNow(); Unit } },
                        enabled = state.value.doc != null,
                        modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                    ) {
                        Text("Save map")
                    }
                    // The status reads "saved" only when there is no error and a document is
                    // loaded; it does not look at any pending edit fields.
                    Text(
                        if (state.value.error == null &&
                            state.value.doc != null
                        ) {
                            "Displayed map is saved locally; unconfirmed edit fields are not saved"
                        } else {
                            "Check save status"
                        },
                    )
                }
                // Recording panel; the chosen trace becomes the preview trace.
                RecordingPanel(mapId, remember(previewTrace) { { trace -> previewTrace.value = trace } })
                // GPS placement status, plus a cancel button while a placement is pending.
                Text(
                    gps.value.status,
                    style = MaterialTheme.typography.bodySmall,
                    modifier =
                        Modifier.padding(horizontal = 12.dp)
                            .semantics { liveRegion = LiveRegionMode.Polite },
                )
                // The cancel button exists only while the session reports a pending kind, so it
                // leaves the layout entirely once nothing is pending.
                if (gps.value.pendingKind != null) {
                    TextButton(
                        onClick = remember(placement) { placement::cancelPending },
                        modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                    ) {
                        Text("Cancel placement")
                    }
                }
                // Find Your Location: re-centers on GPS and asks for location permission when needed.
                TextButton(
                    onClick =
                        remember(placement, permissionRequest, locationPermission) {
                            {
                                // The permission launcher runs only when recenter returns true; on
                                // false the button does nothing more here.
                                if (placement.recenter()) {
                                    requestLocationPermission(
                                        permissionRequest,
                                        placement,
                                        locationPermission,
                                    )
                                }
                            }
                        },
                    modifier =
                        Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).semantics {
                            contentDescription =
                                "Find Your Location, or re-center and follow current GPS"
                        },
                ) {
                    Text("Find Your Location")
                }
                // The interactive map. MapView is a View, so it is hosted by AndroidView and
                // recreated whenever the controller that owns it changes.
                key(controller) {
                    // The factory hands back the controller's existing MapView rather than making
                    // a new one. AndroidView calls its factory only once per node, so
                    // key(controller) is what forces a fresh node, and thus the new controller's
                    // view, when the controller changes.
                    val mapViewFactory =
                        remember(controller) {
                            { _: android.content.Context -> controller.mapView }
                        }
                    AndroidView(factory = mapViewFactory, modifier = Modifier.fillMaxWidth().height(280.dp))
                }

                // Placement picker: tap a kind to arm it, then long-press the map to place it;
                // asks for location permission when needed.
                val selectedKind = gps.value.selectedKind
                // As with the re-center button, permission is requested only when tapKind returns
                // true; the explicit Unit keeps the lambda's type as (PinKind) -> Unit.
                val onKindTapped: (PinKind) -> Unit =
                    remember(placement, permissionRequest, locationPermission) {
                        { kind ->
                            if (placement.tapKind(kind)) {
                                requestLocationPermission(
                                    permissionRequest,
                                    placement,
                                    locationPermission,
                                )
                            }
                            Unit
                        }
                    }
                // Computed at composition time for the picker's display; the click handler below
                // reads state again at click time instead.
                val connectArmed = state.value.connectStep != null
                // Toggles connect mode; any pending GPS placement is cancelled first.
                val onConnectClicked =
                    remember(placement, vm, state) {
                        {
                            // A pending GPS placement is cancelled before the connect mode is
                            // toggled, so both modes never wait for input at once. Because
                            // state.value is read inside the lambda, the remembered lambda sees
                            // the current connect step, not the one from when it was created.
                            placement.cancelPending()
                            if (state.value.connectStep != null) vm.cancelConnect() else
                                vm.startConnect()
                            Unit
                        }
                    }
                PlacementPicker(
                    selectedKind = selectedKind,
                    placement = placement,
                    controller = controller,
                    onSelect = onKindTapped,
                    connectArmed = connectArmed,
                    onConnectClick = onConnectClicked,
                    onSelectorPreviewChange = remember(selectorPreview) { { preview -> selectorPreview.value = preview } },
                )
                // Undo the last placement; only enabled while the loaded map is this one.
                val undoVisible = state.value.lastPlacement != null && state.value.doc?.id == mapId
                // Enabled only when a last placement exists and the loaded document's id equals
                // mapId; with no document loaded, doc?.id is null and the button stays disabled.
                TextButton(
                    onClick =
                        remember(placement, vm, mapId, editorEpoch) {
                            {
                                placement.cancelPending()
                                // mapId and editorEpoch are passed along so the view model
                                // receives the editor context this screen was built with.
                                vm.undoLastPlacement(mapId, editorEpoch)
                            }
                        },
                    enabled = undoVisible,
                    modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                ) {
                    Text("Undo last placement")
                }
                // Centers on the middle of the pins' bounding box. For pins at lat 10 and 20, lng
                // 30 and 50, the center is lat 15, lng 40. minOf and maxOf throw on an empty list,
                // which is why the button that calls this is shown only when pins is non-empty.
                // The zoom is always 14, however wide the pins are spread.
                val onFindAllPins =
                    remember(pins, placement, controller, vm, mapId, editorEpoch) {
                        {
                            val minLat = pins.minOf { it.lat }
                            val maxLat = pins.maxOf { it.lat }
                            val minLng = pins.minOf { it.lng }
                            val maxLng = pins.maxOf { it.lng }
                            val centerLat = (minLat + maxLat) / 2.0
                            val centerLng = (minLng + maxLng) / 2.0
                            // Framing the pins is a manual camera move: stop following GPS.
                            placement.manualPan()
                            // GPS camera tracking is cancelled before the move, and the view model
                            // is told of the same center and zoom (as an Int) so its stored camera
                            // matches what the map shows.
                            controller.cancelGpsCamera()
                            controller.moveCamera(centerLat, centerLng, 14.0)
                            vm.updateCameraView(centerLat, centerLng, 14, mapId, editorEpoch)
                            Unit
                        }
                    }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement =
                        androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    // Pin count and gesture hint.
                    Text(
                        "${pins.size} pins \u2014 tap empty map to dismiss, long-press to " +
                            "place, drag a pin to move it.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    // This guard keeps onFindAllPins from running with no pins, where minOf would
                    // throw.
                    if (pins.isNotEmpty()) {
                        // Centers the camera on the middle of all pins at zoom 14.
                        TextButton(
                            onClick = onFindAllPins,
                            modifier =
                                Modifier.defaultMinSize(
                                    minWidth = 48.dp,
                                    minHeight = 48.dp,
                                ).semantics { contentDescription = "Fit all route pins in view" },
                        ) {
                            Text("Find all")
                        }
                    }
                }
                // Warnings for pins placed close to each other.
                ProximityBanner(state.value.proximityWarnings)
                // Connect-mode hint with a cancel action.
                ConnectBanner(vm.connectStepHint()) {
                    // Same order as the connect toggle: a pending placement is cleared before the
                    // connect step is dropped.
                    placement.cancelPending()
                    vm.cancelConnect()
                }
                // Connections with their legs.
                ConnectionsSection(
                    conns = conns,
                    legs = state.value.connectionLegs,
                    pins = pins,
                    onRemoveConnection = remember(vm) { vm::removeConnection },
                    onToggleConnection = remember(vm) { vm::toggleConnectionEndpoint },
                )
                // Pin list: screen-reader access to every pin, with the same actions as the map.
                Text(
                    "Pins (screen-reader editing — same actions as the map)",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                // A lazy list cannot take unbounded height inside a vertically scrolling parent,
                // so it is given a fixed 160dp height and scrolls on its own within the outer
                // column.
                androidx.compose.foundation.lazy.LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(160.dp).padding(horizontal = 8.dp),
                ) {
                    // Keying by pin id keeps each row's state with its pin when the list reorders;
                    // ids must be unique, since LazyColumn rejects duplicate keys.
                    items(pins, key = { it.id }) { pin ->
                        PinListItem(
                            pin = pin,
                            state = state,
                            vm = vm,
                            confirmDeletePin = confirmDeletePin,
                        )
                    }
                }
            }
            // Drawn after the column inside the same Box, so the glyph sits above every control
            // and the map; it disappears as soon as selectorPreview becomes null.
            selectorPreview.value?.let { preview ->
                val painter = painterResource(pinArtwork(preview.kind))
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .offset {
                                // Converts the preview's window point to box-local pixels and
                                // shifts the glyph left by half its width and up by its full
                                // height, so its bottom-center lands on the point. With windowX
                                // 300, origin x 100 and glyphPixels 96, x = 300 - 100 - 48 = 152;
                                // with windowY 500 and origin y 200, y = 500 - 200 - 96 = 204. The
                                // offset lambda reads state during layout, so moving the preview
                                // does not recompose the image.
                                IntOffset(
                                    (preview.windowX - editorOrigin.value.x - glyphPixels / 2f)
                                        .roundToInt(),
                                    (preview.windowY - editorOrigin.value.y - glyphPixels)
                                        .roundToInt(),
                                )
                            }.size(48.dp),
                )
            }
        }
    }
}
