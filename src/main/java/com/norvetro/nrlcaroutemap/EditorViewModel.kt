package com.norvetro.nrlcaroutemap

import androidx.lifecycle.ViewModel
import com.norvetro.nrlcaroutemap.core.ConnectSession
import com.norvetro.nrlcaroutemap.core.ConnectionLegs
import com.norvetro.nrlcaroutemap.core.MailboxProximity
import com.norvetro.nrlcaroutemap.core.MapFileStore
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortableConnection
import com.norvetro.nrlcaroutemap.core.PortableMap
import com.norvetro.nrlcaroutemap.core.PortablePin
import com.norvetro.nrlcaroutemap.core.PortableV1
import com.norvetro.nrlcaroutemap.core.PortableV2
import com.norvetro.nrlcaroutemap.core.PortableView
import com.norvetro.nrlcaroutemap.core.validate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Editor state. Owns pin placement, delete, drag-restore, Connect flow, and save outcomes.
 */
class EditorViewModel(private val repo: MapRepository) : ViewModel() {

    data class Placement(val pinId: String, val origin: PlacementOrigin)

    data class UiState(
        val doc: PortableMap? = null,
        val selectedPinId: String? = null,
        /** What the next map-tap places: mailbox | park point | front door. */
        val placementKind: PinKind = PinKind.MAILBOX,
        val error: String? = null,
        val notice: String? = null,
        val savedVersion: Long = 0,
        /** Bumps on every [load] attempt (not only success) — stale camera/placement guards use this. */
        val loadEpoch: Long = 0,
        val lastPlacement: Placement? = null,
        val proximityWarnings: List<String> = emptyList(),
        /** Non-null while Connect is collecting the mailbox→park→front triple. */
        val connectStep: ConnectSession.Step? = null,
        /** Connection id → resolved legs, for connections whose endpoints all resolve. */
        val connectionLegs: Map<String, ConnectionLegs.Triple> = emptyMap(),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Replaced by startConnect; this empty session only stands until Connect first runs.
     */
    private var session = ConnectSession(emptyList())

    /**
     * Undo history in placement order; not part of UiState and cleared on load or map change.
     */
    private val placements = mutableListOf<Placement>()

    private fun update(transform: (UiState) -> UiState) {
        _state.value = transform(_state.value)
    }

    /** Dismiss the last notice/error banner without losing pins or selection. */
    fun clearMessage() {
        update { it.copy(notice = null, error = null) }
    }

    /** Surface an error message in the editor. */
    fun postError(message: String) {
        update { it.copy(error = message) }
    }

    fun load(mapId: String) {
        placements.clear()
        session.cancel()
        // Reset happens before the open attempt, so a failed load still bumps loadEpoch and
        // callers holding the old epoch are refused.
        update {
            it.copy(
                selectedPinId = null,
                lastPlacement = null,
                connectStep = null,
                loadEpoch = it.loadEpoch + 1,
            )
        }
        when (val result = repo.open(mapId)) {
            is MapFileStore.StoreResult.Ok -> {
                repo.activateEditor(mapId)
                repo.editorLoaded(mapId)
                setDoc(result.value, cancelConnect = true)
                val remember = repo.rememberEditor(mapId)
                if (remember.isFailure) {
                    // Editor document already loaded; do not imply preference write succeeded.
                    postError("Map restored, but last-open/style preferences could not be saved. Existing preferences retained.")
                }
            }
            is MapFileStore.StoreResult.Err -> {
                repo.editorLoadFailed(mapId)
                update { it.copy(error = repo.userMessage(result.error)) }
            }
        }
    }

    fun saveNow(): Boolean {
        val doc = state.value.doc ?: return false
        return persist(doc, "Map saved locally: pins, links, order and view. Tiles and recordings are separate.")
    }

    private fun setDoc(
        doc: PortableMap,
        successMessage: String? = null,
        cancelConnect: Boolean = false,
    ) {
        // A different map id means the placement history belongs to another map; it is cleared so
        // undo cannot act across maps.
        val previousMapId = state.value.doc?.id
        if (previousMapId != doc.id) {
            placements.clear()
        }
        // Drops history entries whose pin is gone from the new document, so undo never targets a
        // missing pin. An undone placement leaves the list here, so the next undo reaches the one
        // before it.
        placements.removeAll { it.pinId !in doc.pins.map(PortablePin::id) }
        // Keeps an in-progress Connect session in step with the pin list, so deletes and kind
        // changes are seen by the next tap.
        session.syncPins(doc.pins)
        if (cancelConnect) session.cancel()
        update {
            it.copy(
                doc = doc,
                selectedPinId = if (previousMapId == doc.id) {
                    it.selectedPinId?.takeIf { id -> doc.pins.any { p -> p.id == id } }
                } else {
                    null
                },
                notice = successMessage,
                error = null,
                savedVersion = it.savedVersion + 1,
                lastPlacement = placements.lastOrNull(),
                proximityWarnings = warn(doc),
                connectStep = if (!cancelConnect && session.isActive) session.step else null,
                connectionLegs = legs(doc),
            )
        }
    }

    /** Connect lines key by connection id and appear only for fully-resolved triples. */
    private fun legs(doc: PortableMap): Map<String, ConnectionLegs.Triple> =
        doc.connections.mapNotNull { conn ->
            ConnectionLegs.triple(conn, doc.pins)?.let { conn.id to it }
        }.toMap()

    fun selectPin(id: String?) {
        update { it.copy(selectedPinId = id, error = null) }
    }

    fun setPlacementKind(kind: PinKind) {
        update { it.copy(placementKind = kind) }
    }

    fun updateCameraView(
        lat: Double,
        lng: Double,
        zoom: Int,
        targetMapId: String? = null,
        targetLoadEpoch: Long? = null,
    ): Boolean {
        // A camera report from before the latest load is ignored even if the map id matches.
        if (targetLoadEpoch != null && targetLoadEpoch != state.value.loadEpoch) return false
        if (!PortableV1.isValidLat(lat) || !PortableV1.isValidLng(lng)) return false
        // Zoom is clamped rather than rejected, e.g. 22 is stored as 19 and −1 as 0.
        val safeZoom = zoom.coerceIn(0, 19)
        val current = state.value.doc ?: return false
        if (targetMapId != null && !current.id.equals(targetMapId, ignoreCase = true)) return false
        // Skip when unchanged (small epsilon).
        val prev = current.view
        // 1e-6 degrees is about 0.1 m of latitude; a camera move smaller than that on both axes,
        // at the same zoom, is not saved. Returning false here means nothing was written, not a
        // failure.
        if (prev != null &&
            kotlin.math.abs(prev.lat - lat) < 1e-6 &&
            kotlin.math.abs(prev.lng - lng) < 1e-6 &&
            prev.zoom == safeZoom
        ) return false
        return persist(current.copy(view = PortableView(lat = lat, lng = lng, zoom = safeZoom)))
    }

    private fun warn(doc: PortableMap): List<String> =
        MailboxProximity.warnings(doc.pins).map { it.text }

    private fun persist(rawDoc: PortableMap, successMessage: String? = null): Boolean {
        // Imported v1 documents that carry connections are upgraded to v2 before saving.
        val doc =
            if (rawDoc.schema == "nrlca-map/v1" && rawDoc.connections.isNotEmpty()) {
                // When the upgrade returns null, the v1 document is saved unchanged.
                PortableV2.v1ToV2(rawDoc) ?: rawDoc
            } else {
                rawDoc
            }
        return when (val saved = repo.save(doc)) {
            is MapFileStore.StoreResult.Ok -> {
                // State takes the document only after the save succeeded; on Err the previous
                // document stays shown.
                setDoc(doc, successMessage, cancelConnect = false)
                true
            }
            is MapFileStore.StoreResult.Err -> {
                update { it.copy(error = repo.userMessage(saved.error)) }
                false
            }
        }
    }

    /** Triples mentioning this pin in any role. */
    private fun affectedConnections(doc: PortableMap, pinId: String): List<PortableConnection> =
        doc.connections.filter {
            // Connection roles match pin ids ignoring case, while pin removal elsewhere compares
            // ids exactly.
            it.mailbox.equals(pinId, ignoreCase = true) ||
                it.park.equals(pinId, ignoreCase = true) ||
                it.front.equals(pinId, ignoreCase = true)
        }

    // region Connect flow

    /** Enter Connect step 1. */
    fun startConnect() {
        val doc = state.value.doc ?: return
        // A fresh session built from current pins drops any partial triple.
        session = ConnectSession(doc.pins)
        update {
            it.copy(
                connectStep = ConnectSession.Step.MAILBOX,
                selectedPinId = null,
                error = null,
            )
        }
    }

    fun cancelConnect() {
        session.cancel()
        update { it.copy(connectStep = null) }
    }

    /** Prompt for the current Connect step, or null when Connect is off. */
    fun connectStepHint(): String? = when (state.value.connectStep) {
        null -> null
        ConnectSession.Step.MAILBOX -> "Connect step 1 of 3 — tap a mailbox pin (green)."
        ConnectSession.Step.PARK -> "Connect step 2 of 3 — tap a park-point pin (purple)."
        ConnectSession.Step.FRONT -> "Connect step 3 of 3 — tap a front-door pin (yellow)."
    }

    /**
     * Route a Connect-mode pin tap. Type mismatches are rejected with role-specific copy and
     * leave the collected partial triple untouched. Returns true only when the tap completed
     * a connection and it was saved.
     */
    fun tapConnectPin(pinId: String): Boolean {
        val doc = state.value.doc ?: return false
        // Pin taps are ignored unless Connect is active.
        if (state.value.connectStep == null) return false
        when (val tap = session.tap(pinId)) {
            is ConnectSession.Tap.Advanced ->
                update { it.copy(connectStep = tap.step) }
            is ConnectSession.Tap.Duplicate ->
                update { it.copy(notice = "That pin is already chosen — tap the next kind.") }
            is ConnectSession.Tap.Unknown -> {
                update { it.copy(notice = "That pin is gone — Connect restarted.") }
                startConnect()
            }
            is ConnectSession.Tap.Rejected -> {
                val need = when (tap.want) {
                    ConnectSession.Step.MAILBOX -> "a mailbox pin"
                    ConnectSession.Step.PARK -> "a park-point pin"
                    ConnectSession.Step.FRONT -> "a front-door pin"
                }
                update { it.copy(notice = "Connect needs $need next — nothing changed.") }
            }
            is ConnectSession.Tap.Completed -> {
                // Upgrading before adding the connection means validation checks the same schema
                // that will be saved.
                val upgraded = if (doc.schema == "nrlca-map/v1")
                    PortableV2.v1ToV2(doc) ?: doc else doc
                val candidate = upgraded.copy(
                    connections = upgraded.connections + PortableConnection(
                        id = PortableV1.newUuid(),
                        mailbox = tap.draft.mailboxId,
                        park = tap.draft.parkId,
                        front = tap.draft.frontId,
                    ),
                )
                // Validate before saving; a refused connection leaves the map unchanged.
                val problems = candidate.validate()
                if (problems.isNotEmpty()) {
                    // Connect restarts from step 1 after a refused triple; the refusal is shown
                    // after the restart, which clears the error.
                    startConnect()
                    update { it.copy(error = "Connection refused — nothing changed.") }
                    return false
                }
                if (persist(candidate, "Connected: mailbox → park point → front door.")) {
                    // persist keeps the step while the session is active, so it is cleared here
                    // once the connection is saved.
                    update { it.copy(connectStep = null) }
                    return true
                } else {
                    // On a failed save the triple is discarded and Connect restarts from step 1;
                    // persist's error stays shown.
                    val failure = state.value.error
                    startConnect()
                    update { it.copy(error = failure) }
                }
            }
        }
        return false
    }

    fun removeConnection(connectionId: String) {
        val doc = state.value.doc ?: return
        val updated = doc.copy(
            connections = doc.connections.filterNot { it.id.equals(connectionId, ignoreCase = true) },
        )
        // No id matched, so nothing is saved.
        if (updated.connections.size == doc.connections.size) {
            update { it.copy(error = "That connection is no longer here.") }
            return
        }
        persist(updated, "Connection removed — pins kept.")
    }

    /** Selects a connection's endpoint pin, or clears the selection when it is already selected. */
    fun toggleConnectionEndpoint(pinId: String) {
        selectPin(pinId.takeUnless { it == state.value.selectedPinId })
    }

    /** Sets a connection's box number; an empty value clears it. */
    fun setConnectionBox(connectionId: String, box: String) {
        val doc = state.value.doc ?: return
        // The length limit is checked before the empty-to-null clear; exactly 40 characters is
        // accepted.
        if (box.length > PortableV1.MAX_BOX_NUMBER) {
            update { it.copy(error = "Box numbers hold at most 40 characters.") }
            return
        }
        val updated = doc.copy(
            connections = doc.connections.map {
                if (it.id.equals(connectionId, ignoreCase = true)) {
                    it.copy(boxNumber = box.ifEmpty { null })
                } else {
                    it
                }
            },
        )
        persist(updated, successMessage = null)
    }

    // endregion

    fun addPin(lat: Double, lng: Double) {
        placePin(state.value.placementKind, lat, lng, PlacementOrigin.MAP)
    }

    /**
     * Epoch- and map-fenced placement — the single path every origin uses. Duplicate coordinates
     * place separate pins; only coordinate range and the pin limit are checked.
     */
    fun placePin(
        kind: PinKind,
        lat: Double,
        lng: Double,
        origin: PlacementOrigin,
        /** Map the caller saw; placement into another map is refused. */
        targetMapId: String? = null,
        /** Load epoch the caller saw; a reload since then drops the placement. */
        targetLoadEpoch: Long? = null,
    ): Boolean {
        if (targetLoadEpoch != null && targetLoadEpoch != state.value.loadEpoch) return false
        val doc = state.value.doc ?: return false
        if (targetMapId != null && !doc.id.equals(targetMapId, ignoreCase = true)) return false
        if (!PortableV1.isValidLat(lat) || !PortableV1.isValidLng(lng)) {
            update { it.copy(error = "That spot is outside the mappable world (lat −85…85, lng −180…180).") }
            return false
        }
        // Checked against the current count: at 499 pins one more is placed, at 500 none.
        if (doc.pins.size >= PortableV1.MAX_PINS) {
            update { it.copy(error = "This map already holds 500 pins.") }
            return false
        }
        val pin = PortablePin(
            id = PortableV1.newUuid(),
            kind = kind,
            lat = lat,
            lng = lng,
            label = "",
        )
        // The placement is recorded only after a successful save, so undo never refers to an
        // unsaved pin.
        if (!persist(doc.copy(pins = doc.pins + pin))) return false
        placements.add(Placement(pin.id, origin))
        // Set after persist because setDoc keeps the previous selection, and lastPlacement was
        // computed before this entry was added.
        update { it.copy(selectedPinId = pin.id, lastPlacement = placements.last()) }
        return true
    }

    /**
     * Undo removes only the latest placed pin and the connections that used it; every unrelated pin or
     * link remains.
     */
    fun undoLastPlacement(targetMapId: String? = null, targetLoadEpoch: Long? = null): Boolean {
        if (targetLoadEpoch != null && targetLoadEpoch != state.value.loadEpoch) return false
        val doc = state.value.doc ?: return false
        if (targetMapId != null && !doc.id.equals(targetMapId, ignoreCase = true)) return false
        // Only the newest placement is considered; if its pin was deleted some other way, undo
        // does nothing rather than reaching further back.
        val last = placements.lastOrNull() ?: return false
        if (doc.pins.none { it.id == last.pinId }) return false
        val dropping = affectedConnections(doc, last.pinId)
        val updated = doc.copy(
            pins = doc.pins.filterNot { it.id == last.pinId },
            connections = doc.connections.filterNot { it in dropping },
        )
        if (!persist(updated, "Last placement undone; unrelated pins and links kept.")) return false
        // A partial Connect triple may name the removed pin, so Connect is ended.
        cancelConnect()
        return true
    }

    fun movePin(id: String, lat: Double, lng: Double) {
        val doc = state.value.doc ?: return
        // An invalid drop saves nothing; the pin stays at its saved position.
        if (!PortableV1.isValidLat(lat) || !PortableV1.isValidLng(lng)) {
            update { it.copy(error = "Pin dropped outside the mappable world — kept where it was.") }
            return
        }
        val updated = doc.copy(
            pins = doc.pins.map { if (it.id == id) it.copy(lat = lat, lng = lng) else it },
        )
        persist(updated)
    }

    fun editPin(
        id: String,
        kind: PinKind,
        label: String,
        note: String,
        latText: String,
        lngText: String,
    ): Boolean {
        val doc = state.value.doc ?: return false
        val lat = latText.toDoubleOrNull()
        val lng = lngText.toDoubleOrNull()
        // Unparseable text and out-of-range values are rejected before any pin changes.
        if (lat == null || lng == null ||
            !PortableV1.isValidLat(lat) || !PortableV1.isValidLng(lng)
        ) {
            update { it.copy(error = "Coordinates must be numbers inside lat −85…85, lng −180…180.") }
            return false
        }
        // Null when the id is not on the map; then no connections are dropped.
        val before = doc.pins.firstOrNull { it.id == id }
        val updated = doc.copy(
            pins = doc.pins.map {
                if (it.id == id) {
                    it.copy(
                        kind = kind,
                        label = PortableV1.sanitizeLabel(label),
                        note = PortableV1.sanitizeNote(note).ifEmpty { null },
                        lat = lat,
                        lng = lng,
                    )
                } else {
                    it
                }
            },
        )
        // Changing a pin's kind drops the connections that used it under its old kind,
        // together with the re-typed pin, and says so.
        var withoutStaleTriples = updated
        var detached = 0
        if (before != null && before.kind != kind) {
            val stale = affectedConnections(doc, id)
            detached = stale.size
            // Only pins changed in updated, so filtering doc.connections gives the same list as
            // filtering updated.connections.
            withoutStaleTriples = updated.copy(
                connections = doc.connections.filterNot { it in stale },
            )
        }
        val notice = if (detached > 0) {
            "Pin updated; removed $detached connection(s) that used its old type."
        } else {
            null
        }
        return persist(withoutStaleTriples, notice)
    }

    /**
     * Delete only the given pin plus the connections that explicitly used it; other pins and lines
     * remain.
     */
    fun deletePin(id: String) {
        val doc = state.value.doc ?: return
        val dropping = affectedConnections(doc, id)
        val updated = doc.copy(
            pins = doc.pins.filterNot { it.id == id },
            connections = doc.connections.filterNot { it in dropping },
        )
        val notice = if (dropping.isNotEmpty()) {
            "Pin deleted; removed ${dropping.size} connection(s) that used it — other links kept."
        } else {
            null
        }
        // Selection is cleared only when the delete was saved.
        if (persist(updated, notice)) update { it.copy(selectedPinId = null) }
    }

    /** Bumps savedVersion so observers redraw pins from the saved [UiState.doc]. */
    fun revertDrag() {
        // The document is untouched; the bump makes observers redraw pins at their saved
        // positions, discarding a drag that was not applied.
        update { it.copy(savedVersion = it.savedVersion + 1) }
    }
}
