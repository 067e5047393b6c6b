/*
 * Tests the recording controller on a hand clock, a fake location source and a TraceFileStore in a
 * temporary folder. The tests cover sample spacing, gap segments, stop reasons, damaged
 * checkpoints, failed commits and storage refusals, the start gate's ticket and LocationTracker's
 * provider choice. `fixAt` moves the clock to an absolute second and delivers the reading through
 * the receiver captured by subscribe. Controllers built over the same store see what earlier ones
 * committed, so building a new one stands for reopening the app.
 */
package com.norvetro.nrlcaroutemap

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * A route with a random id and epoch 1; the controller's route check below accepts only this
     * value.
     */
    private val route = RecordingRoute(UUID.randomUUID().toString(), 1)
    /**
     * Read on each permission() call, so changing it mid-recording changes what the controller
     * sees on its next check.
     */
    private var granted = LocationPermission.PRECISE
    /**
     * Assigned when the controller subscribes; `fixAt` throws if called before any start has
     * subscribed.
     */
    private lateinit var receive: (LocationReading) -> Unit

    private val clock = HandClock()
    private val source = object : ForegroundLocationSource {
        override fun permission() = granted
        override fun subscribe(receive: (LocationReading) -> Unit): PlacementCancellation {
            this@RecordingRulesTest.receive = receive
            // The cancellation does nothing, so `receive` remains callable after a recording
            // stops.
            return PlacementCancellation {}
        }
    }
    /**
     * Lazy, so the folder is created only after the TemporaryFolder rule has run.
     */
    private val folder by lazy { dir.newFolder() }
    private val store by lazy { TraceFileStore(folder) }
    /**
     * Fixed wall-clock value 1_700_000_000_000L and a predicate accepting only `route`; each call
     * builds a new controller over the given storage.
     */
    private fun controller(storage: RecordingPersistence = store) = RecordingController(storage, source, clock, { 1_700_000_000_000L }, { it == route })

    /** A fix taken now, at elapsed second s. */
    private fun fixAt(s: Int, accuracy: Double? = 5.0) {
        // Advances by the difference from now, so `s` is an absolute elapsed second and must not
        // be earlier than the current time.
        clock.advance(s * 1_000L - clock.now)
        receive(LocationReading.Position(GpsPosition(60.39, 5.32, accuracy, clock.now)))
    }

    @Test
    fun fixesFiveSecondsApartAreKeptAndGapsStartNewSegmentsThatReadBack() {
        val recorder = controller()
        assertTrue(recorder.start(route, "Harbour loop"))
        // Worked spacing: samples at 1 s and 6 s are 5 s apart and both kept.
        fixAt(1); fixAt(6)
        fixAt(9) // 3 s after the last kept fix: dropped
        // 11 s is 5 s after the last kept sample at 6 s, so it is kept even though 9 s was
        // dropped.
        fixAt(11)
        fixAt(30) // 19 s apart: new segment
        // With accuracy null the reading is not fresh: nothing is stored, but the next kept sample
        // at 36 s opens segment 2.
        fixAt(33, accuracy = null) // not fresh: a gap
        fixAt(36)
        val active = recorder.state.value.active!!
        assertEquals(listOf(1_000L, 6_000L, 11_000L, 30_000L, 36_000L), active.points.map { it.elapsedMillis })
        // Segments 0, 0, 0, 1, 2 follow from the 19 s gap before 30 s and the null-accuracy
        // reading before 36 s.
        assertEquals(listOf(0, 0, 0, 1, 2), active.points.map { it.segment })
        // The checkpoint reads back field for field, and the trail splits by segment.
        val saved = store.catalog().traces.single()
        assertEquals(active, saved)
        // Splitting by segment gives groups of 3, 1 and 1 samples.
        assertEquals(listOf(3, 1, 1), recordedSegments(saved.points).map { it.size })
    }

    @Test
    fun watchdogAndReadingsStopTheRecording() {
        val recorder = controller()
        // Reuses one recorder: each case restores precise permission, starts a new trace and
        // checks that its stored copy ended STOPPED.
        fun stopsWith(message: String, cause: () -> Unit) {
            granted = LocationPermission.PRECISE
            assertTrue(recorder.start(route, "Harbour loop"))
            val id = recorder.state.value.active!!.id
            cause()
            assertNull(recorder.state.value.active)
            assertEquals(message, recorder.state.value.message)
            assertEquals(TraceStatus.STOPPED, store.catalog().traces.first { it.id == id }.status)
        }
        stopsWith("No fresh location for 30 seconds; recording stopped with a gap.") {
            // At 29 999 ms without a fix the recording is still active; one more millisecond
            // reaches 30 s and stops it.
            clock.advance(29_999)
            assertTrue(recorder.state.value.active != null)
            clock.advance(1)
        }
        stopsWith("Location permission precision changed; recording stopped.") {
            // The downgrade is noticed once the clock moves a second, without any new reading.
            granted = LocationPermission.APPROXIMATE
            clock.advance(1_000)
        }
        stopsWith("Location provider unavailable; recording stopped with a gap.") { receive(LocationReading.Unavailable) }
    }

    @Test
    fun damagedCheckpointBlocksStartUntilDeletedAndAFailedStopCommitIsInterruptedOnReopen() {
        val id = UUID.randomUUID().toString()
        store.commit(RecordedTrace(id, route, "Harbour loop", 1L, TraceStatus.STOPPED, "Stopped"))
        // Each trace is committed as "<id>.bin" in the store's folder.
        val file = File(folder, "$id.bin")
        // Bumps the file's last byte by one, so the checkpoint no longer reads back.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })
        // A new controller finds the damaged id on open and refuses to start until that id is
        // deleted.
        val recorder = controller()
        assertEquals(listOf(id), recorder.state.value.damaged)
        assertEquals("Damaged recording checkpoints retained. Recording is OFF; review/delete explicitly.", recorder.state.value.message)
        assertTrue(!recorder.start(route, "Harbour loop"))
        assertEquals("Review interrupted/damaged local recordings before starting; nothing was overwritten.", recorder.state.value.message)
        recorder.delete(id)
        assertEquals(emptyList<String>(), recorder.state.value.damaged)

        assertTrue(recorder.start(route, "Harbour loop"))
        // The hook throws while the stop commit replaces the file, so the stop is not written and
        // the file keeps its last committed ACTIVE state.
        store.beforeReplace = { throw IOException("disk full") }
        recorder.stop(recorder.state.value.active!!.id)
        assertTrue(recorder.state.value.message.endsWith("Stop checkpoint failed; last committed data retained, recording is OFF. On reopen it is interrupted."))
        store.beforeReplace = null
        // Reopening marks the trace left active as INTERRUPTED; the single history entry shows the
        // deleted damaged trace is gone.
        assertEquals(TraceStatus.INTERRUPTED, controller().state.value.history.single().status)
    }

    @Test
    fun aLinkedStorageFolderOrAFullStoreRecordsNothing() {
        val link = File(dir.root, "link").toPath()
        // The storage folder is reached through a symbolic link, which the store refuses on open.
        Files.createSymbolicLink(link, dir.newFolder().toPath())
        assertEquals("Recording storage unavailable; recording is OFF. Nothing was removed.", controller(TraceFileStore(File(link.toFile(), "recordings"))).state.value.message)
        // Fills the store to MAX_SESSIONS traces, so a further start cannot commit and the count
        // stays unchanged.
        repeat(TraceFileStore.MAX_SESSIONS) { store.commit(RecordedTrace(UUID.randomUUID().toString(), route, "Loop", 1L, TraceStatus.STOPPED, "Stopped")) }
        val recorder = controller()
        assertTrue(!recorder.start(route, "Harbour loop"))
        assertEquals("Recording could not start or continue; last committed data retained. Recording is OFF.", recorder.state.value.message)
        assertEquals(TraceFileStore.MAX_SESSIONS, store.catalog().traces.size)
    }

    @Test
    fun startTicketWorksOnceForItsRouteBeforeExpiry() {
        var clockNow = 5_000L
        // The first lambda always allows a request; the second supplies the clock for ticket
        // expiry.
        val gate = RecordingStartGate({ true }, { clockNow })
        val ticket = gate.request(route)!!
        // A wrong nonce leaves the ticket for its holder.
        assertNull(gate.consume("other", route))
        clockNow = 14_999
        // Requested at 5 000 and consumed at 14 999, i.e. 9 999 ms later, the ticket is still
        // valid; it is then used up.
        assertEquals(ticket, gate.consume(ticket.nonce, route))
        assertNull(gate.consume(ticket.nonce, route))
        // Requested at 14 999 and consumed at 24 999, exactly 10 000 ms later, the ticket has
        // expired.
        gate.request(route)!!.let { clockNow = 24_999; assertNull(gate.consume(it.nonce, route)) }
        // A ticket for epoch 1 is refused for the same route at epoch 2.
        gate.request(route)!!.let { assertNull(gate.consume(it.nonce, route.copy(epoch = 2))) }
    }

    @Test
    fun approximateAccessListensToTheNetworkOnlyAndEndsWhenItIsDisabled() {
        val app = ApplicationProvider.getApplicationContext<NrlcaApp>()
        // Only coarse permission is granted, though both providers are enabled below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val readings = mutableListOf<LocationReading>()
        LocationTracker(app).subscribe { readings += it }
        fun simulate(provider: String) = locations.simulateLocation(Location(provider).apply {
            latitude = 60.39; longitude = 5.32; accuracy = 30f; elapsedRealtimeNanos = 7_000_000_000L
        })
        // With only approximate access, the GPS fix produces no reading.
        simulate(LocationManager.GPS_PROVIDER)
        simulate(LocationManager.NETWORK_PROVIDER)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // After the network provider is disabled, its later fix produces no reading either.
        simulate(LocationManager.NETWORK_PROVIDER)
        // Runs the callbacks queued on the main looper so the readings arrive before the assert.
        shadowOf(Looper.getMainLooper()).idle()
        // Accuracy 30f becomes 30.0 and elapsedRealtimeNanos 7 000 000 000 becomes 7 000 ms;
        // disabling the provider adds one Unavailable reading.
        assertEquals(listOf(LocationReading.Position(GpsPosition(60.39, 5.32, 30.0, 7_000)), LocationReading.Unavailable), readings)
    }
}
