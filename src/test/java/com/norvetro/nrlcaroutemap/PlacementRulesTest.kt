/*
 * Tests the map-placement session and the editor's Connect flow. The session runs on a
 * hand-advanced clock and a fake foreground location source. Each placement the session commits is
 * recorded as a line in `placed`, and `tick` fires whatever timers fall due. The Connect tests
 * create a map in the app's shared repository and load it into an EditorViewModel. They then tap
 * pins and check the step and error the view model reports.
 */
package com.norvetro.nrlcaroutemap

import androidx.test.core.app.ApplicationProvider
import com.norvetro.nrlcaroutemap.core.ConnectSession
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreError
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreResult
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortablePin
import com.norvetro.nrlcaroutemap.core.PortableV1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacementRulesTest {
    // ── a session on a hand-driven clock and location source ──
    private val clock = HandClock()
    /**
     * The source reads this on every permission() call, so a test can change the grant between
     * calls and the session sees the new value.
     */
    private var permission = LocationPermission.PRECISE
    /**
     * Set by subscribe and cleared by the returned cancellation, so null means the session
     * currently holds no subscription; tests assert on that.
     */
    private var listener: ((LocationReading) -> Unit)? = null
    private val source = object : ForegroundLocationSource {
        override fun permission() = permission
        override fun subscribe(receive: (LocationReading) -> Unit): PlacementCancellation {
            listener = receive
            return PlacementCancellation { listener = null }
        }
    }
    private val placed = mutableListOf<String>()
    /**
     * The final lambda is the placement callback: it logs "kind lat,lng origin" and returns true;
     * the three `{}` arguments do nothing in these tests.
     */
    private val session = PlacementSession("m", source, clock, {}, {}, {}) { _, kind, lat, lng, origin ->
        placed += "$kind $lat,$lng $origin"
        true
    }
    private val status get() = session.state.value.status

    /** Moves the clock on by whole seconds, firing the timers that fall due. */
    private fun tick(seconds: Int) = clock.advance(seconds * 1_000L)

    /**
     * Longitude 7.0 and accuracy 5.0 are fixed; takenAt defaults to the clock's now, so an
     * explicit earlier value models an old fix. `listener!!` throws unless setForeground(true) has
     * already subscribed.
     */
    private fun fix(lat: Double, takenAt: Long = clock.now) =
        listener!!(LocationReading.Position(GpsPosition(lat, 7.0, 5.0, takenAt)))

    @Test
    fun aPendingPlacementTakesOnlyAFixFromAfterTheRequestAndLapsesAfterTenSeconds() {
        session.setForeground(true)
        // Tapping the same kind twice still leaves MAILBOX pending, as the next assertion shows.
        session.tapKind(PinKind.MAILBOX)
        session.tapKind(PinKind.MAILBOX)
        assertEquals(PinKind.MAILBOX, session.state.value.pendingKind)
        // A fix taken before the tap is shown but doesn't fulfil the request.
        fix(45.0, takenAt = 900)
        assertEquals(PinKind.MAILBOX, session.state.value.pendingKind)
        // Ten seconds after the tap, the pending request lapses with no qualifying fix.
        tick(10)
        assertNull(session.state.value.pendingKind)
        assertEquals("Placement timed out; tap the selected kind to try again.", status)
        // A fresh fix after the lapse places nothing, so `placed` stays empty.
        fix(45.1)
        assertEquals(emptyList<String>(), placed)
    }

    @Test
    fun anOlderFixIsDroppedAndThirtySecondsWithoutOneTimesOut() {
        session.setForeground(true)
        fix(45.0)
        tick(1)
        fix(46.0, takenAt = 500)
        assertEquals(45.0, session.state.value.position!!.lat, 0.0)
        // Past 15 s the fix is stale; 30 s after it GPS gives up.
        tick(15)
        assertNull(session.state.value.position)
        assertEquals("GPS position is stale; waiting for an update.", status)
        // 1 + 15 + 14 = 30 s since the fix, so GPS gives up and cancels the subscription, leaving
        // `listener` null.
        tick(14)
        assertEquals("GPS timed out. Find Your Location to retry.", status)
        assertNull(listener)
    }

    @Test
    fun aSelectorDropCountsOnlyForTheLatestDragAndInsideTheMap() {
        session.setForeground(true)
        // Worked from the asserts: the origin is (10, 20) and the width is 100, so x = 110 is
        // exactly the right edge and counts as outside.
        val bounds = PlacementBounds(10.0, 20.0, 100.0, 50.0)
        // The session hands the converter bounds-relative points; a drop at (60, 45) becomes (50,
        // 25), which the lambda swaps into lat 25.0, lng 50.0.
        fun drop(drag: PlacementSession.Drag, x: Double, y: Double) =
            session.drop(drag, x, y, bounds, ready = true) { px, py -> PlacementCoordinate(py, px) }

        val cancelled = session.beginDrag(PinKind.PARK_POINT)!!
        // cancelPending invalidates the drag begun just before it, so dropping that drag is
        // refused.
        session.cancelPending()
        assertFalse(drop(cancelled, 60.0, 45.0))
        // The right edge is outside the map.
        assertFalse(drop(session.beginDrag(PinKind.PARK_POINT)!!, 110.0, 45.0))
        val drag = session.beginDrag(PinKind.PARK_POINT)!!
        assertTrue(drop(drag, 60.0, 45.0))
        // Each drag counts once: a second drop of the same drag is refused.
        assertFalse(drop(drag, 60.0, 45.0))
        assertEquals(listOf("PARK_POINT 25.0,50.0 SELECTOR_DROP"), placed)
    }

    @Test
    fun findYourLocationFollowsOnlyAfterTheAnswerToItsOwnPermissionRequest() {
        // With no permission, recenter has to ask for it rather than subscribe.
        permission = LocationPermission.NONE
        session.setForeground(true)
        assertTrue(session.recenter())
        // Identifies the permission request recenter just raised; only an answer carrying this
        // value is acted on.
        val asked = session.permissionIdentity()
        permission = LocationPermission.PRECISE
        // An answer for a different request is ignored even though permission is now granted, so
        // nothing subscribes.
        session.permissionResult(asked - 1)
        assertNull(listener)
        session.permissionResult(asked)
        assertNotNull(listener)
        assertTrue(session.state.value.following)
    }

    // ── the editor's Connect flow ──
    @Test
    fun connectKeepsAChosenMailboxWhenTheMapIsSaved() {
        // Uses the app's shared repository, so the map is stored where the app keeps its maps.
        val repo = ApplicationProvider.getApplicationContext<NrlcaApp>().repo
        val created = (repo.create("Route 9") as StoreResult.Ok).value
        val mailbox = PortablePin(PortableV1.newUuid(), PinKind.MAILBOX, 40.0, -75.0)
        repo.save(created.copy(pins = listOf(mailbox)))
        val vm = EditorViewModel(repo)
        vm.load(created.id)
        // Connect starts at the mailbox step; tapping the saved mailbox moves it on to the park
        // step.
        vm.startConnect()
        vm.tapConnectPin(mailbox.id)
        // Panning the map saves the view; Connect still waits for the park point.
        assertTrue(vm.updateCameraView(40.0, -75.0, 12))
        assertEquals(ConnectSession.Step.PARK, vm.state.value.connectStep)
    }

    @Test
    fun aConnectionTheRepositoryRefusesSaysSoAndRestartsConnect() {
        val repo = ApplicationProvider.getApplicationContext<NrlcaApp>().repo
        val created = (repo.create("Route 9") as StoreResult.Ok).value
        val pins = listOf(PinKind.MAILBOX, PinKind.PARK_POINT, PinKind.FRONT_DOOR)
            .map { PortablePin(PortableV1.newUuid(), it, 40.0, -75.0) }
        repo.save(created.copy(pins = pins))
        val vm = EditorViewModel(repo)
        vm.load(created.id)
        // Another map takes the open map's name meanwhile, so saving the connection is refused.
        repo.rename(created.id, "Route 10")
        repo.create("Route 9")
        vm.startConnect()
        // Tapping all three pins completes the connection; the last tap returns false because the
        // repository refuses the save.
        assertFalse(pins.map { vm.tapConnectPin(it.id) }.last())
        // The error shown is exactly the repository's message for a NameTaken("Route 9") refusal.
        assertEquals(repo.userMessage(StoreError.NameTaken("Route 9")), vm.state.value.error)
        // After the refusal, Connect starts over at its first step.
        assertEquals(ConnectSession.Step.MAILBOX, vm.state.value.connectStep)
    }
}
