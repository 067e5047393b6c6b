/*
 * Runs one map's pin-placement flow on a single owner thread. While the map is in the foreground
 * it keeps a location subscription alive, publishes GPS status through a StateFlow, and places
 * pins from a fresh fix, a map coordinate or a dragged selector. Two counters hold it together:
 * generation turns away callbacks from replaced subscriptions and timers, and intent cancels
 * pending placements, drags and permission results whenever the user's request changes. start()
 * subscribes and arms a self-rescheduling one-second check. stop() tears both down and clears the
 * position and any pending work.
 */
package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortableV1
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The callbacks run inline from the session's methods, often right after a publish, so they see
 * the newly published state and can re-enter the session.
 */
class PlacementSession(
    private val mapId: String,
    private val source: ForegroundLocationSource,
    private val clock: PlacementClock,
    private val selectKind: (PinKind) -> Unit,
    private val showPosition: (GpsPosition?) -> Unit,
    private val center: (GpsPosition) -> Unit,
    private val place: (String, PinKind, Double, Double, PlacementOrigin) -> Boolean,
) {
    /**
     * Captured at construction. owner() throws IllegalStateException through check when a call or
     * callback arrives on another thread, so every var below is only touched from that thread.
     */
    private val ownerThread = Thread.currentThread()
    private fun owner() {
        check(Thread.currentThread() == ownerThread) { "Placement session requires its owner thread" }
    }

    // Token that ties a Drag to the session that started it.
    private val identity = Any()

    /**
     * pendingKind is the single GPS placement waiting for a fresh fix. following makes each
     * accepted fresh fix recenter the map.
     */
    data class State(
        val selectedKind: PinKind? = null,
        val position: GpsPosition? = null,
        val approximate: Boolean = false,
        val following: Boolean = false,
        val pendingKind: PinKind? = null,
        val status: String = "Find Your Location to show foreground GPS.",
    )
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    private var foreground = false
    private var active = false
    private var disposed = false
    private var activePermission = LocationPermission.NONE
    /**
     * Bumped by start() and stop(). A subscription or timer callback acts only while it still
     * matches the value captured when it was created.
     */
    private var generation = 0L
    /**
     * Bumped whenever a pending placement, drag or permission request is superseded. Snapshots of
     * it are compared later to detect that.
     */
    private var intent = 0L
    /**
     * A no-fix timeout. For example, a start at t=5000 gives 35000, and an accepted fix at t=20000
     * moves it to 50000.
     */
    private var deadline = 0L
    private var pendingDeadline = 0L
    private var pendingRequestedAt = 0L
    /**
     * Holds the intent at which recenter() ran without permission. permissionResult treats that
     * recenter as still wanted only while it equals the current intent.
     */
    private var permissionRecenter: Long? = null
    private var subscription: PlacementCancellation? = null
    private var timer: PlacementCancellation? = null

    fun setForeground(value: Boolean) {
        owner()
        if (disposed) return
        foreground = value
        // keepFollowing keeps the follow mode, so coming back to the foreground resumes centering.
        if (!value) stop("GPS paused while the map is inactive.", keepFollowing = true)
        else when (source.permission()) {
            LocationPermission.NONE -> stop("Location permission denied. Manual placement still works.")
            else -> {
                // start() does nothing while active, so a changed permission needs a stop first to
                // re-subscribe at the new level.
                if (active && source.permission() != activePermission) stop("Location permission changed.")
                start()
            }
        }
    }

    /**
     * Returns true only when location permission is missing. The caller gets an intent through
     * permissionIdentity() to pass back to permissionResult.
     */
    fun recenter(): Boolean {
        owner()
        if (disposed || !foreground) return false
        if (source.permission() == LocationPermission.NONE) {
            stop("Allow location to find your position. Manual placement still works.")
            // This must come after stop(), because stop bumps intent and clears
            // permissionRecenter.
            permissionRecenter = intent
            publish(state.value.copy(following = true))
            return true
        }
        permissionRecenter = null
        publish(state.value.copy(following = true))
        val wasActive = active
        start()
        // When the session was already active it may hold a fresh fix to center on now. A fresh
        // start has just cleared the position.
        if (wasActive) currentPosition(preserveFindOnPermissionChange = true)?.let(center)
        return false
    }

    fun permissionIdentity(): Long {
        owner()
        return intent
    }
    /**
     * Ignored unless expectedIntent still matches, so a result that arrives after a cancel, a stop
     * or a new request has no effect.
     */
    fun permissionResult(expectedIntent: Long) {
        owner()
        if (disposed || !foreground || expectedIntent != intent) return
        // add is true only when the recenter that asked for permission has not been superseded.
        val add = permissionRecenter == intent
        permissionRecenter = null
        if (source.permission() == LocationPermission.NONE) {
            stop("Location permission denied. Manual placement still works.")
            return
        }
        publish(state.value.copy(following = state.value.following || add))
        val wasActive = active
        start()
        if (add && wasActive) currentPosition()?.let(center)
    }

    fun selectOnly(kind: PinKind) {
        owner()
        if (disposed) return
        cancelPending()
        publish(state.value.copy(selectedKind = kind))
        selectKind(kind)
    }

    /**
     * The first tap on a kind only selects it. A second tap on the selected kind places at a fresh
     * fix, or queues one pending placement. Returns true only when permission is missing.
     */
    fun tapKind(kind: PinKind): Boolean {
        owner()
        if (disposed || !foreground) return false
        if (state.value.selectedKind != kind) {
            selectOnly(kind); return false
        }
        if (state.value.pendingKind != null) return false
        if (source.permission() == LocationPermission.NONE) {
            stop("Allow location, then tap the selected kind again to place it."); return true
        }
        start()
        // start() or currentPosition() may stop the session because of the permission checks, so
        // active is checked again after each.
        if (!active) return false
        val currentPosition = currentPosition()
        if (!active) return false
        if (currentPosition != null) {
            cancelPending()
            placeGps(kind, currentPosition)
        } else {
            // Bumping intent turns away older drags and permission results. A request at t=1000
            // expires at pendingDeadline 11000.
            intent++
            pendingRequestedAt = clock.nowMillis()
            pendingDeadline = pendingRequestedAt + PENDING_TIMEOUT_MS
            publish(
                state.value.copy(
                    pendingKind = kind, status = "Waiting for a fresh GPS position; one placement pending."
                )
            )
        }
        return false
    }

    fun cancelPending() {
        owner()
        if (disposed) return
        intent++
        val find = permissionRecenter != null
        permissionRecenter = null
        // The status is replaced only when a placement was actually pending.
        val hadPending = state.value.pendingKind != null
        publish(
            state.value.copy(
                pendingKind = null, following = state.value.following && !find, status = if (hadPending) "GPS tracking active; no placement pending." else state.value.status
            )
        )
    }

    fun manualPan() {
        owner()
        if (!disposed) {
            permissionRecenter = null; publish(state.value.copy(following = false))
        }
    }

    fun replayPosition() {
        owner()
        if (!disposed) showPosition(currentPosition())
    }

    fun manualPlacement(kind: PinKind, lat: Double, lng: Double): Boolean {
        owner()
        if (disposed || !foreground) return false
        // The pending placement and following are cleared even when the coordinates then fail
        // validation.
        cancelPending()
        manualPan()
        if (!PortableV1.isValidLat(lat) || !PortableV1.isValidLng(lng)) return false
        return place(mapId, kind, lat, lng, PlacementOrigin.MAP)
    }

    /**
     * A token from beginDrag. drop accepts it only from this session and only while no intent
     * change has happened since.
     */
    class Drag internal constructor(
        internal val owner: Any,
        internal val intent: Long,
        internal val kind: PinKind,
    )

    fun beginDrag(kind: PinKind): Drag? {
        owner()
        if (disposed || !foreground) return null
        selectOnly(kind); manualPan()
        return Drag(identity, intent, kind)
    }

    fun drop(
        drag: Drag,
        windowX: Double,
        windowY: Double,
        bounds: PlacementBounds,
        ready: Boolean,
        cancelled: Boolean = false,
        projection: (Double, Double) -> PlacementCoordinate?,
    ): Boolean {
        owner()
        // Any intent bump after beginDrag, for example a queued GPS placement or a stop, makes
        // this drop return false.
        if (disposed || !foreground || drag.owner !== identity || drag.intent != intent) return false
        cancelPending()
        val coordinate = PlacementProjection.project(
            windowX = windowX,
            windowY = windowY,
            bounds = bounds,
            ready = ready,
            cancelled = cancelled,
            projection = projection,
        ) ?: return false
        return place(mapId, drag.kind, coordinate.lat, coordinate.lng, PlacementOrigin.SELECTOR_DROP)
    }

    /**
     * Returns the stored fix only while it is fresh and the permission level is unchanged. A stale
     * fix is cleared and reported through showPosition(null).
     */
    private fun currentPosition(preserveFindOnPermissionChange: Boolean = false): GpsPosition? {
        if (!foreground || !active) return null
        if (source.permission() == LocationPermission.NONE) {
            stop("Location permission revoked. Manual placement still works.")
            return null
        }
        if (source.permission() != activePermission) {
            // preserveFindOnPermissionChange is passed as keepFollowing, so recenter() keeps
            // following across the restart.
            stop(
                "Location permission changed; waiting for a new permitted position.",
                preserveFindOnPermissionChange,
            )
            start()
            return null
        }
        val position = state.value.position ?: return null
        if (!position.isFresh(clock.nowMillis())) {
            publish(state.value.copy(position = null, status = "GPS position is stale; waiting for an update."))
            showPosition(null)
            return null
        }
        return position
    }

    /**
     * Does nothing when already active. Each run captures a new generation, resets the no-fix
     * deadline and clears the shown position.
     */
    private fun start() {
        if (disposed || !foreground || active) return
        val permission = source.permission()
        if (permission == LocationPermission.NONE) {
            stop("Location permission denied.")
            return
        }
        active = true
        activePermission = permission
        // Callbacks from older subscriptions are ignored once the generation moves on.
        val servingGeneration = ++generation
        deadline = clock.nowMillis() + NO_FIX_TIMEOUT_MS
        publish(
            state.value.copy(
                position = null, approximate = permission == LocationPermission.APPROXIMATE, status = "Waiting for a fresh GPS position."
            )
        )
        val newSubscription = source.subscribe { reading ->
            owner()
            if (disposed || !foreground || !active || generation != servingGeneration) return@subscribe
            // A Denied reading is handled here as a revocation, before the when below.
            if (source.permission() == LocationPermission.NONE || reading == LocationReading.Denied) {
                stop("Location permission revoked. Manual placement still works."); return@subscribe
            }
            if (source.permission() != activePermission) {
                stop("Location permission changed; waiting for a new permitted position."); start(); return@subscribe
            }
            when (reading) {
                LocationReading.Unavailable -> stop("Location provider unavailable. Find Your Location to retry.")
                LocationReading.Denied -> stop("Location permission denied.")
                is LocationReading.Position -> receive(reading.value)
            }
        }
        // If the session was stopped or restarted while subscribe ran, the subscription just
        // returned is cancelled instead of stored.
        if (disposed || !active || generation != servingGeneration) newSubscription.cancel()
        else {
            subscription = newSubscription; scheduleCheck(servingGeneration)
        }
    }

    /**
     * Checks the fix against the deadline that was set before it arrived. Expires a timed-out
     * pending placement. Drops stale or out-of-order fixes. Then publishes the fix, recenters if
     * following, and fulfils a pending placement.
     */
    private fun receive(position: GpsPosition) {
        val now = clock.nowMillis()
        if (now >= deadline) {
            stop("GPS timed out. Find Your Location to retry."); return
        }
        // Computed before expirePending clears pendingKind, so the published status can still
        // mention the timeout.
        val expiredBeforePosition = state.value.pendingKind != null && now >= pendingDeadline
        expirePending(now)
        if (!position.isFresh(now)) {
            publish(
                state.value.copy(
                    position = null,
                    status = "GPS position is stale or has invalid coordinates/accuracy; waiting.",
                )
            )
            showPosition(null)
            return
        }
        val previous = state.value.position
        // A fix older than the one already shown is ignored and does not extend the deadline.
        if (previous != null && position.elapsedMillis < previous.elapsedMillis) return
        deadline = now + NO_FIX_TIMEOUT_MS
        // Only a fix taken after the placement was requested may fulfil it.
        val pending = state.value.pendingKind?.takeIf { position.elapsedMillis >= pendingRequestedAt }
        // The snapshots are taken before showPosition and center run. Those callbacks may re-enter
        // the session, and placement goes ahead only if intent is unchanged.
        val placementIntent = intent
        val requestedAt = pendingRequestedAt
        val requestDeadline = pendingDeadline
        publish(
            state.value.copy(
                position = position,
                approximate = activePermission == LocationPermission.APPROXIMATE,
                pendingKind = state.value.pendingKind.takeUnless { pending != null },
                status = "GPS accuracy ±%.1f m (%s); placement accuracy is not guaranteed.".format(
                    Locale.US,
                    position.accuracyMeters,
                    if (activePermission == LocationPermission.APPROXIMATE) "approximate permission" else "precise permission",
                ) + if (expiredBeforePosition) " Placement timed out; tap the selected kind to try again." else "")
        )
        showPosition(position)
        // Freshness is checked again with a new clock reading, because showPosition ran in
        // between.
        if (!disposed && foreground && active && state.value.following && position.isFresh(clock.nowMillis())) center(position)
        if (pending != null && intent == placementIntent && !disposed && foreground && active) {
            // intent is bumped first, so the pending placement is used once and earlier drags
            // become invalid.
            intent++; placeGps(pending, position, requestedAt, requestDeadline)
        }
    }

    /**
     * Clears pendingKind once now reaches pendingDeadline. The intent bump invalidates anything
     * tied to that request.
     */
    private fun expirePending(now: Long) {
        if (state.value.pendingKind != null && now >= pendingDeadline) {
            intent++; publish(
                state.value.copy(
                    pendingKind = null, status = "Placement timed out; tap the selected kind to try again."
                )
            )
        }
    }

    /**
     * The optional request bounds apply only to fulfilment of a pending placement. Past
     * requestDeadline only the status changes. Otherwise the pin is placed only while permission
     * and freshness still hold.
     */
    private fun placeGps(kind: PinKind, position: GpsPosition, requestedAt: Long? = null, requestDeadline: Long? = null) {
        if (disposed || !foreground || !active) return
        val now = clock.nowMillis()
        if (requestDeadline != null && now >= requestDeadline) {
            publish(state.value.copy(status = "Placement timed out; tap the selected kind to try again."))
            return
        }
        if (!disposed && foreground && active && source.permission() == activePermission
            && activePermission != LocationPermission.NONE && position.isFresh(now)
            && (requestedAt == null || position.elapsedMillis >= requestedAt)
        ) {
            place(mapId, kind, position.lat, position.lng, PlacementOrigin.GPS)
        }
    }

    /**
     * Replaces any earlier timer. Each tick checks permission, the no-fix deadline, pending expiry
     * and fix staleness, then schedules the next tick for the same generation.
     */
    private fun scheduleCheck(servingGeneration: Long) {
        timer?.cancel()
        timer = clock.after(CHECK_INTERVAL_MS) {
            owner()
            if (disposed || !foreground || !active || generation != servingGeneration) return@after
            if (source.permission() == LocationPermission.NONE) {
                stop("Location permission revoked. Manual placement still works."); return@after
            }
            if (source.permission() != activePermission) {
                stop("Location permission changed; waiting for a new permitted position."); start(); return@after
            }
            if (clock.nowMillis() >= deadline) {
                stop("GPS timed out. Find Your Location to retry."); return@after
            }
            expirePending(clock.nowMillis())
            state.value.position?.takeIf { !it.isFresh(clock.nowMillis()) }?.let {
                publish(state.value.copy(position = null, status = "GPS position is stale; waiting for an update."))
                showPosition(null)
            }
            scheduleCheck(servingGeneration)
        }
    }

    /**
     * Bumps generation and intent, so every outstanding callback, drag, pending placement and
     * permission result is discarded. Clears the position, pending kind and, unless keepFollowing,
     * following.
     */
    private fun stop(message: String, keepFollowing: Boolean = false) {
        active = false
        generation++
        intent++
        permissionRecenter = null
        subscription?.cancel()
        subscription = null
        timer?.cancel()
        timer = null
        publish(
            state.value.copy(
                position = null,
                following = keepFollowing && state.value.following,
                pendingKind = null,
                status = message,
            )
        )
        showPosition(null)
    }

    private fun publish(value: State) {
        mutableState.value = value
    }

    /**
     * foreground is cleared before stop, and disposed is set even on a repeat call. After this,
     * the public methods only check the thread and return.
     */
    fun dispose() {
        owner()
        if (!disposed) {
            foreground = false; stop("GPS stopped.")
        }
        disposed = true
    }

    companion object {
        /**
         * The time allowed without an accepted fix before the session stops with a timeout.
         */
        const val NO_FIX_TIMEOUT_MS = 30_000L
        /**
         * The time a queued GPS placement may wait for a fix taken after it was requested.
         */
        const val PENDING_TIMEOUT_MS = 10_000L
        const val MAX_FIX_AGE_MS = 15_000L
        /**
         * The period of the timer armed by scheduleCheck.
         */
        const val CHECK_INTERVAL_MS = 1_000L
    }
}
