/*
 * Drives MainActivity through Compose UI tests to start, stop and check RouteRecordingService.
 * Robolectric shadows grant permissions and supply GPS fixes, and each service is built from the
 * intent the app asked Android to start. Each test opens the map the setup rule created, and reads
 * results back from the app's recordings folder through a separate TraceFileStore. The tests cover
 * the foreground notification, sampling, Stop from the panel and from the notification, refusal in
 * the background, map deletion, recovery of an interrupted trace and a blocked channel.
 */
package com.norvetro.nrlcaroutemap

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.norvetro.nrlcaroutemap.core.MapFileStore
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RouteRecordingServiceTest {
    private val app: NrlcaApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Looks up the shadow location manager on each access.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Set by the setup rule and used when a test requests a start without tapping.
     */
    private lateinit var mapId: String

    // Runs before the activity starts, so the map list shows the map on its first load.
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            // Fine, coarse and notification permissions are granted before the activity starts, so
            // start is not held up asking for them.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            mapId = (app.repo.create("Harbour loop") as MapFileStore.StoreResult.Ok).value.id
        }
    }
    /**
     * Order 1 makes the activity start after the setup rule has created the map.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A fresh store over the app's recordings folder on each access, so reads reflect what is on
     * disk.
     */
    private val store get() = TraceFileStore(File(app.filesDir, "recordings"))
    /**
     * Throws unless the folder holds exactly one trace.
     */
    private fun saved() = store.catalog().traces.single()

    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the node into view first so the click reaches it.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun openEditor() {
        waitFor("Open")
        tap("Open")
        waitFor("Start recording")
    }

    /** Taps Start and builds the service from the intent the app handed to Android. */
    private fun start(): ServiceController<RouteRecordingService> {
        tap("Start recording")
        // Takes the next intent the app passed to Android and delivers it as start command 1.
        return Robolectric.buildService(RouteRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun fix() {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 60.39; longitude = 5.32; accuracy = 4f
            // Stamped with the current wall-clock and elapsed-realtime times, so the fix counts as
            // fresh.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Delivers the queued location callback before the test continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startRunsInTheForegroundAndSavesFixesFiveSecondsApart() {
        openEditor()
        val service = start()
        val shadow = shadowOf(service.get())
        val notification = shadow.lastForegroundNotification
        assertFalse(shadow.isForegroundStopped)
        assertEquals("Recording Harbour loop", notification.extras.getString(Notification.EXTRA_TITLE))
        // The foreground notification is ongoing and posted on the app's only notification
        // channel.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels.single().id, notification.channelId)

        fix()
        // Five seconds between the two fixes, so both are kept as samples.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        fix()
        assertEquals(2, saved().points.size)
        rule.onNodeWithText("Recording Harbour loop: 2 saved samples", substring = true).assertExists()

        // The notification's Stop action ends the recording like the panel's Stop.
        service.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(TraceStatus.STOPPED, saved().status)
        assertTrue(shadow.isForegroundStopped && shadow.isStoppedBySelf)
    }

    @Test
    fun stopKeepsTheTraceAsStoppedInSavedRecordings() {
        openEditor()
        val service = start()
        fix()
        tap("Stop recording")
        // The panel's Stop also starts the service, here with the stop intent as start command 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isForegroundStopped && shadowOf(service.get()).isStoppedBySelf)
        assertEquals(TraceStatus.STOPPED, saved().status)
        tap("Review saved recordings (1; 0 damaged)")
        rule.onNodeWithText("1 samples • STOPPED: Stopped by you", substring = true).assertExists()
    }

    @Test
    fun startIsRefusedOnceTheActivityLeavesTheForeground() {
        openEditor()
        tap("Start recording")
        val intent = shadowOf(app).nextStartedService
        // Dropping to STARTED takes the activity out of the foreground before the service handles
        // the start intent.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        val shadow = shadowOf(Robolectric.buildService(RouteRecordingService::class.java, intent).create().startCommand(0, 1).get())
        assertTrue(shadow.isForegroundStopped && shadow.isStoppedBySelf)
        assertNull(app.recordings.state.value.active)
        assertTrue(store.catalog().traces.isEmpty())
        // The service stops itself without saving a trace and leaves a message beginning
        // "Recording did not start".
        assertTrue(app.recordings.state.value.message.startsWith("Recording did not start"))

        // Still in the background, a start request asks Android for nothing.
        RouteRecordingService.requestStart(rule.activity, app, mapId)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Recording starts only while this app is in the foreground.", app.recordings.state.value.message)
    }

    @Test
    fun deletingTheMapWhileRecordingStopsIt() {
        openEditor()
        val shadow = shadowOf(start().get())
        // Back returns from the editor to the map list, which shows Delete.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Delete")
        tap("Delete")
        // The second Delete is the confirm button inside the dialog.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        // The map leaves the list once its delete has gone through.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Open").fetchSemanticsNodes().isEmpty() }
        assertTrue(shadow.isForegroundStopped && shadow.isStoppedBySelf)
        assertEquals(TraceStatus.STOPPED, saved().status)
        assertEquals("Route changed or was deleted; recording stopped.", saved().message)
    }

    @Test
    fun aRecordingLeftActiveOnDiskIsInterruptedWhenTheAppStartsAgain() {
        // A trace committed as ACTIVE, as if the app had ended mid-recording, before the editor
        // opens.
        store.commit(RecordedTrace(UUID.randomUUID().toString(), RecordingRoute(mapId, 1), "Harbour loop", System.currentTimeMillis(), TraceStatus.ACTIVE, "Recording started explicitly"))
        openEditor()
        rule.onNodeWithText("Previous recording interrupted; recording is OFF. Start explicitly to record again.").assertExists()
        assertEquals(TraceStatus.INTERRUPTED, saved().status)
    }

    @Test
    fun aBlockedRecordingChannelKeepsStartFromAskingAndroid() {
        RouteRecordingService.prepareNotificationChannel(app)
        // The channel is created first, then blocked by setting its importance to none.
        shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels.single().importance = NotificationManager.IMPORTANCE_NONE
        openEditor()
        tap("Start recording")
        // With the channel blocked, tapping Start asks Android to start no service.
        assertNull(shadowOf(app).nextStartedService)
        // Notifications are granted, so the permission request answers at once with its own note.
        rule.onNodeWithText("Notification permission checked; no recording started automatically", substring = true).assertExists()
    }
}
