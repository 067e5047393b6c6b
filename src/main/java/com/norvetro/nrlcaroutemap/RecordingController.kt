/*
 * Runs at most one GPS recording at a time, persisting each accepted sample through
 * RecordingPersistence before publishing it in the state flow. On construction it reloads stored
 * traces and commits any left ACTIVE as INTERRUPTED. start commits an ACTIVE trace, subscribes to
 * the location source and arms a one-second watchdog; position callbacks go through receive, which
 * filters, segments and commits fixes. Every public call and callback must run on the constructing
 * thread, and the generation counter, bumped by start and stop, turns callbacks from an earlier
 * session into no-ops. stop cancels both registrations and commits a terminal status.
 */
package com.norvetro.nrlcaroutemap

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RecordingController(
    private val storage: RecordingPersistence,
    private val source: ForegroundLocationSource,
    private val clock: PlacementClock,
    private val wallMillis: () -> Long,
    private val routeCurrent: (RecordingRoute) -> Boolean,
) {
    /**
     * Captured at construction; owner() throws IllegalStateException when called from any other
     * thread.
     */
    private val ownerThread = Thread.currentThread()
    data class State(
        val active: RecordedTrace? = null,
        val history: List<RecordedTrace> = emptyList(),
        val damaged: List<String> = emptyList(),
        val message: String = "Recording is off. Saved maps are separate from recordings.",
    )

    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    // Bumped on every start and stop so that callbacks from an earlier session are ignored.
    private var generation = 0L
    private var listener: PlacementCancellation? = null
    private var watchdog: PlacementCancellation? = null
    /**
     * Measured on clock.nowMillis(), not wall time; set 30 s after start and pushed 30 s past each
     * committed sample.
     */
    private var noFixDeadline = 0L
    private var startedElapsed = 0L
    /**
     * Snapshot of the permission at start; any later difference, including a precision change,
     * ends the session.
     */
    private var permission = LocationPermission.NONE
    /**
     * Set when a fix is skipped as stale, so the next committed fix opens a new segment; cleared
     * only after a successful commit.
     */
    private var gap = false

    init { recover() }

    private fun owner() { check(Thread.currentThread() == ownerThread) { "Recording requires its owner thread" } }

    private fun recover() {
        try {
            val catalog = storage.catalog()
            var failed = false
            val history = catalog.traces.map { trace ->
                if (trace.status == TraceStatus.ACTIVE) try {
                    // Storage is written first so the in-memory copy shows INTERRUPTED only if the
                    // commit succeeded; on failure the trace stays ACTIVE in history and failed is
                    // set.
                    storage.commit(trace.copy(status = TraceStatus.INTERRUPTED, message = "Recording interrupted; explicitly Start a new recording. No gap was joined."))
                    trace.copy(status = TraceStatus.INTERRUPTED, message = "Recording interrupted; explicitly Start a new recording. No gap was joined.")
                } catch (_: Exception) { failed = true; trace } else trace
            }
            // Message priority is a failed commit, then damaged files, then interrupted traces,
            // else the default message.
            mutable.value = State(history = history, damaged = catalog.damaged, message = when {
                failed -> "Interrupted recording checkpoint could not be updated. Last committed data retained; recording is OFF."
                catalog.damaged.isNotEmpty() -> "Damaged recording checkpoints retained. Recording is OFF; review/delete explicitly."
                history.any { it.status == TraceStatus.INTERRUPTED } -> "Previous recording interrupted; recording is OFF. Start explicitly to record again."
                else -> state.value.message
            })
        } catch (_: Exception) {
            // If the catalog itself cannot be read, the controller starts with empty history.
            mutable.value = State(message = "Recording storage unavailable; recording is OFF. Nothing was removed.")
        }
    }

    fun postMessage(message: String) { owner(); mutable.value = state.value.copy(message = message) }

    fun start(route: RecordingRoute, name: String, sessionId: String = UUID.randomUUID().toString()): Boolean {
        owner()
        if (state.value.active != null) { postMessage("A recording is already active; Stop it first."); return false }
        if (!routeCurrent(route) || source.permission() == LocationPermission.NONE) { postMessage("Recording did not start: map or current location permission is unavailable."); return false }
        return try {
            val current = storage.catalog()
            // This return leaves start with false; it runs inside try, so nothing below executes.
            if (current.damaged.isNotEmpty() || current.traces.any { it.status == TraceStatus.ACTIVE }) { postMessage("Review interrupted/damaged local recordings before starting; nothing was overwritten."); return false }
            // A duplicate id throws IllegalArgumentException, caught below, so start returns false
            // with the generic message.
            require(current.traces.none { it.id == sessionId } && sessionId !in current.damaged) { "Session identity already exists" }
            val trace = RecordedTrace(sessionId, route, name, wallMillis(), TraceStatus.ACTIVE, "Recording started explicitly; waiting for a fresh location.")
            storage.commit(trace)
            // The generation advances only after the ACTIVE trace is committed.
            val token = ++generation
            permission = source.permission()
            gap = false
            startedElapsed = clock.nowMillis()
            noFixDeadline = startedElapsed + 30_000L
            mutable.value = state.value.copy(active = trace, history = listOf(trace) + current.traces, damaged = current.damaged, message = trace.message)
            val subscription = source.subscribe { value ->
                owner()
                // Callbacks from a stopped or replaced session fall through here.
                if (token != generation || state.value.active?.id != trace.id) return@subscribe
                if (!routeCurrent(route)) stop(trace.id, "Route changed or was deleted; recording stopped.")
                else if (source.permission() == LocationPermission.NONE || value is LocationReading.Denied) stop(trace.id, "Location permission revoked; recording stopped.")
                else if (source.permission() != permission) stop(trace.id, "Location permission precision changed; Start explicitly with the new permission.")
                else if (value is LocationReading.Unavailable) stop(trace.id, "Location provider unavailable; recording stopped with a gap.")
                else if (value is LocationReading.Position) receive(token, trace.id, value.value)
            }
            // If a callback delivered during subscribe already stopped the session, the token no
            // longer matches and the subscription is cancelled rather than kept.
            if (token == generation && state.value.active?.id == trace.id) { listener = subscription; schedule(token, trace.id) } else subscription.cancel()
            state.value.active?.id == trace.id
        } catch (_: Exception) {
            // A failure after the ACTIVE commit goes through stop, which tries to commit STOPPED
            // and cancels registrations.
            if (state.value.active != null) stop(state.value.active!!.id, "Recording storage/listener failed; last committed checkpoint retained.")
            if (state.value.active == null) postMessage("Recording could not start or continue; last committed data retained. Recording is OFF.")
            false
        }
    }

    private fun receive(token: Long, id: String, fix: GpsPosition) {
        if (generation != token) return
        val trace = state.value.active?.takeIf { it.id == id } ?: return
        val now = clock.nowMillis()
        // The deadline is checked before the fix itself, so a late fix cannot revive a session
        // that went silent for 30 s.
        if (now >= noFixDeadline) { stop(id, "No fresh location for 30 seconds; recording stopped with a gap."); return }
        // Fixes from before the session started, or not fresh now, are dropped and mark a gap.
        if (fix.elapsedMillis < startedElapsed || !fix.isFresh(now)) { gap = true; postMessage("Invalid/stale GPS fix skipped; next accepted fix starts a new segment."); return }
        val previous = trace.points.lastOrNull()
        if (previous != null && fix.elapsedMillis <= previous.elapsedMillis) return
        // Samples closer than 5 s are dropped: after a point at 10000 ms, 13000 is ignored and
        // 15000 is kept.
        if (previous != null && fix.elapsedMillis - previous.elapsedMillis < 5_000L) return
        if (trace.points.size >= TraceFileStore.MAX_POINTS) { stop(id, "Recording reached its 10000-point bound; nothing evicted. Start a new recording explicitly."); return }
        val separate = previous == null || gap || fix.elapsedMillis - previous.elapsedMillis > 15_000L
        // Segment numbering starts at 0; a gap or more than 15 s since the previous point adds
        // one, so point at 20000 after 4000 in segment 2 lands in segment 3.
        val next = RecordedFix(fix.lat, fix.lng, fix.accuracyMeters!!, fix.elapsedMillis, wallMillis(), if (previous == null) 0 else previous.segment + if (separate) 1 else 0)
        val updated = trace.copy(points = trace.points + next, message = "${trace.points.size + 1} location samples saved locally; accuracy is not guaranteed.")
        // Re-check ownership, route and permission immediately before committing the sample.
        if (generation != token || !routeCurrent(trace.route) || source.permission() != permission) {
            // Nothing is committed here; stop marks the trace STOPPED with only earlier samples.
            stop(id, "Recording ownership or permission changed; recording stopped.")
            return
        }
        try {
            storage.commit(updated)
            // The gap flag and deadline change only once the sample is durable.
            gap = false
            noFixDeadline = now + 30_000L
            mutable.value = state.value.copy(active = updated, history = state.value.history.map { if (it.id == id) updated else it }, message = updated.message)
        } catch (_: Exception) { stop(id, "Checkpoint failed; last committed samples retained. Recording stopped.") }
    }

    private fun schedule(token: Long, id: String) {
        // Each tick re-arms itself while the session is current, so the no-fix deadline is
        // enforced even when no callbacks arrive.
        watchdog = clock.after(1_000L) {
            owner()
            if (token != generation || state.value.active?.id != id) return@after
            val active = state.value.active ?: return@after
            when {
                !routeCurrent(active.route) -> stop(id, "Route changed or was deleted; recording stopped.")
                source.permission() == LocationPermission.NONE -> stop(id, "Location permission revoked; recording stopped.")
                source.permission() != permission -> stop(id, "Location permission precision changed; recording stopped.")
                clock.nowMillis() >= noFixDeadline -> stop(id, "No fresh location for 30 seconds; recording stopped with a gap.")
                else -> schedule(token, id)
            }
        }
    }

    /**
     * Stops the active session when its route is no longer current; does nothing otherwise.
     */
    fun routeChanged() { owner(); state.value.active?.takeIf { !routeCurrent(it.route) }?.let { stop(it.id, "Route changed or was deleted; recording stopped.") } }

    fun stop(expectedId: String, message: String = "Stopped by you; saved samples retained.", interrupted: Boolean = false): Boolean {
        owner()
        // Returns false when nothing is active or the id does not match.
        val active = state.value.active?.takeIf { it.id == expectedId } ?: return false
        // Bumped before cancelling, so any callback fired during cancellation is ignored.
        generation += 1L
        val cancellation = listener
        listener = null
        val timer = watchdog
        watchdog = null
        // Cancellation errors are swallowed so the terminal commit still happens.
        try { cancellation?.cancel() } catch (_: Exception) {}
        try { timer?.cancel() } catch (_: Exception) {}
        val terminal = active.copy(status = if (interrupted) TraceStatus.INTERRUPTED else TraceStatus.STOPPED, message = message.take(240))
        // On commit failure the old ACTIVE object is kept; the identity check below picks the
        // failure message, and recover will mark it interrupted on reopen.
        val committed = try { storage.commit(terminal); terminal } catch (_: Exception) { active }
        mutable.value = state.value.copy(active = null, history = state.value.history.map { if (it.id == active.id) committed else it }, message = if (committed === active) "$message Stop checkpoint failed; last committed data retained, recording is OFF. On reopen it is interrupted." else message)
        return true
    }

    fun delete(id: String) {
        owner()
        if (state.value.active?.id == id) { postMessage("Stop recording before deleting it."); return }
        // Ids listed only as damaged are removed from the damaged list as well.
        try { storage.delete(id); mutable.value = state.value.copy(history = state.value.history.filterNot { it.id == id }, damaged = state.value.damaged - id, message = "Recording deleted explicitly; saved map unchanged.") } catch (_: Exception) { postMessage("Recording could not be deleted; local data retained.") }
    }
}
