/*
 * Drives the map editor screen of MainActivity under Robolectric and checks each user action
 * against what the repository then holds. A seed rule stores one map with two pins before the
 * compose rule starts the activity. Its saved view is centred on the mailbox pin at zoom 14, and
 * every test reaches the editor from the list through open(). Gestures are raw MotionEvents sent
 * to the MapView found in the window. Expected longitudes come from lngRight, which turns a
 * horizontal pixel offset from the centre into degrees at that zoom. GPS fixes are pushed through
 * Robolectric's LocationManager shadow after the permissions are granted.
 */
package com.norvetro.nrlcaroutemap

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreResult
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortableMap
import com.norvetro.nrlcaroutemap.core.PortablePin
import com.norvetro.nrlcaroutemap.core.PortableView
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapEditorScreenTest {
    /**
     * The activity uses this same application instance, so app.repo reads and writes the store the
     * screen shows.
     */
    private val app: NrlcaApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by the seed rule before each test runs; it holds the id of the one seeded map.
     */
    private lateinit var mapId: String

    // A map whose saved view is centred on its mailbox at zoom 14, saved before the list loads.
    @get:Rule(order = 0) val seed = object : ExternalResource() {
        override fun before() {
            // The cast to Ok makes a storage failure throw here, so setup fails instead of a later
            // assertion.
            val created = (app.repo.create("Oak Street route") as StoreResult.Ok).value
            mapId = created.id
            // The view centre equals the mailbox pin, so that pin is drawn in the middle of the
            // MapView and is the one dragCentrePinTo grabs.
            app.repo.save(
                created.copy(
                    view = PortableView(40.0, -75.0, 14),
                    pins = listOf(
                        PortablePin("8d0c6a53-54a5-4a3e-9f0c-3b1d7b0e2a11", PinKind.MAILBOX, 40.0, -75.0, "12 Oak St"),
                        PortablePin("8d0c6a53-54a5-4a3e-9f0c-3b1d7b0e2a12", PinKind.FRONT_DOOR, 40.0, -75.005, "Side gate"),
                    ),
                ),
            )
        }
    }
    /**
     * Order 1 starts the activity after the seed, so the list's first load already holds the map.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the stored copy rather than the screen, so assertions see what the editor actually
     * saved.
     */
    private fun saved(): PortableMap = (app.repo.open(mapId) as StoreResult.Ok).value
    /**
     * Polls for up to 5 s until some node contains the text as a substring, and throws on timeout.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolling first lets the click reach buttons below the visible part of the screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun open() {
        // Waits for the list row, taps it, then waits for the editor's Save button as proof that
        // the editor is up.
        waitFor("Open")
        tap("Open")
        waitFor("Save map")
    }

    // ── the map view: at zoom 14 the world is 512·2¹⁴ px wide, and the camera sits at its centre ──
    private val map: MapView get() {
        // Depth-first search from the given view that returns the first MapView found.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The !! fails the test when no MapView is in the window.
        return find(rule.activity.window.decorView)!!
    }
    /**
     * The centre pixel is where the saved view's point (40, -75) is drawn.
     */
    private val cx get() = map.width / 2f
    private val cy get() = map.height / 2f
    /**
     * At zoom 14 the world is 512·16384 = 8,388,608 px wide, so 60 px right gives -75 +
     * 60/8388608·360 ≈ -74.997425. Latitude needs no formula because the tests only move
     * horizontally.
     */
    private fun lngRight(px: Float) = -75.0 + px / (512 * 2.0.pow(14)) * 360
    /**
     * Down time of the current gesture, shared by its move and up events.
     */
    private var downTime = 0L

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Only a down starts a new gesture; later events reuse its down time, so the map sees one
        // continuous gesture.
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        // The event goes straight to the MapView's dispatchTouchEvent; recycle hands it back to
        // the MotionEvent pool.
        MotionEvent.obtain(downTime, now, action, x, y, 0).also { map.dispatchTouchEvent(it) }.recycle()
    }

    private fun longPress(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        // Running the main looper one second forward lets the long-press timeout fire while the
        // finger is still down.
        ShadowLooper.idleMainLooper(1, SECONDS)
    }

    /** Long-presses the pin at the centre, carries it to [x] and lets go there. */
    private fun dragCentrePinTo(x: Float) {
        longPress(cx, cy)
        // A single move carries the pin straight to x, then the up follows at the same point.
        touch(MotionEvent.ACTION_MOVE, x, cy)
        touch(MotionEvent.ACTION_UP, x, cy)
        // Lets the screen recompose and save before the caller reads the repository.
        rule.waitForIdle()
    }

    // ── GPS ──
    private fun allowLocation() {
        // Both permissions are granted, so the app sees precise location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Enabling the GPS provider on the shadow lets location requests be answered.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun fix(lat: Double, lng: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // An accuracy of 4 is what yields the ±4.0 m in accuracyStatus.
                latitude = lat; longitude = lng; accuracy = 4f
                // Both times come from the current clocks, so the fix is stamped now.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // Runs the queued location callback on the main looper, then waits for compose to settle.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /**
     * The exact status text expected once the 4 m fix has arrived.
     */
    private val accuracyStatus = "GPS accuracy ±4.0 m (precise permission); placement accuracy is not guaranteed."

    @Test
    fun openingASavedMapShowsItsNameAndPins() {
        open()
        rule.onNodeWithText("Oak Street route").assertExists()
        // Both seeded pins are counted and both of their labels are shown.
        rule.onNodeWithText("2 pins", substring = true).assertExists()
        rule.onNodeWithText("12 Oak St", substring = true).assertExists()
        rule.onNodeWithText("Side gate", substring = true).assertExists()
    }

    @Test
    fun longPressPlacesTheSelectedKindAndUndoRemovesIt() {
        open()
        // The first tap on a kind only selects it.
        tap("Park point")
        // The long press lands on empty map 60 px right of centre, and a pin of the selected kind
        // is added there.
        longPress(cx + 60, cy)
        touch(MotionEvent.ACTION_UP, cx + 60, cy)
        rule.waitForIdle()
        // The new pin is appended after the two seeded ones.
        val placed = saved().pins.last()
        assertEquals(3, saved().pins.size)
        assertEquals(PinKind.PARK_POINT, placed.kind)
        assertEquals(40.0, placed.lat, 1e-6)
        // Only x moved, so the latitude stays 40 and the longitude is lngRight(60) ≈ -74.997425.
        assertEquals(lngRight(60f), placed.lng, 1e-6)
        waitFor("3 pins")

        tap("Undo last placement")
        waitFor("Last placement undone")
        // Undo removed only the latest placement, and the seeded labels remain in order.
        assertEquals(listOf("12 Oak St", "Side gate"), saved().pins.map { it.label })
    }

    @Test
    fun aPinDraggedOffTheMapStaysAndOneDroppedOnItMoves() {
        open()
        // Let go outside the map: the release does not project, so nothing is saved.
        dragCentrePinTo(map.width + 20f)
        // A tolerance of 0 checks that the seeded longitude is untouched, not merely close.
        assertEquals(-75.0, saved().pins.first().lng, 0.0)

        // The same pin, still at the centre, is now dropped 40 px to the right.
        dragCentrePinTo(cx + 40)
        val moved = saved().pins.first()
        assertEquals(40.0, moved.lat, 1e-6)
        assertEquals(lngRight(40f), moved.lng, 1e-6)
    }

    @Test
    fun panningTheMapSavesItsView() {
        open()
        // A down on the centre starts a pan, and the content then moves 64 px left in two steps.
        touch(MotionEvent.ACTION_DOWN, cx, cy)
        touch(MotionEvent.ACTION_MOVE, cx - 32, cy)
        touch(MotionEvent.ACTION_MOVE, cx - 64, cy)
        touch(MotionEvent.ACTION_UP, cx - 64, cy)
        val view = saved().view!!
        assertEquals(40.0, view.lat, 1e-6)
        // Dragging the content left moves the camera east, so the centre longitude is lngRight(64)
        // while latitude and zoom stay put.
        assertEquals(lngRight(64f), view.lng, 1e-6)
        assertEquals(14, view.zoom)
    }

    @Test
    fun aChosenBaseLayerIsKeptAfterReopening() {
        open()
        tap("Aerial imagery")
        // Waiting for the layer's notice proves the choice took effect before the test leaves.
        waitFor("U.S. only; imagery dates vary and can be years old.")
        // Back returns to the list, and open() reopens the same map.
        rule.onNodeWithText("Back").performClick()
        open()
        rule.onNodeWithText("Aerial imagery").performScrollTo().assertIsSelected()
    }

    @Test
    fun findYourLocationAsksForPermissionThenShowsTheFixAccuracy() {
        // Only the provider is enabled here; the permissions stay ungranted, so the tap must
        // request them.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        open()
        tap("Find Your Location")
        // The shadow records the activity's last permission request, and the order of the two
        // permissions is checked too.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            asked.requestedPermissions.toList(),
        )
        // Granting in the shadow first makes the app's own permission check agree with the granted
        // result.
        allowLocation()
        // The result is delivered by hand with the original request code, because no permission
        // dialog runs under Robolectric.
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(
            asked.requestCode,
            asked.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_GRANTED },
        )
        waitFor("Waiting for a fresh GPS position.")
        fix(40.0005, -75.0005)
        rule.onNodeWithText(accuracyStatus).assertExists()

        // Pausing stops GPS and resuming starts it afresh, so the fix is dropped.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Waiting for a fresh GPS position.")
    }

    @Test
    fun tappingTheSelectedKindAgainPlacesAGpsPinAtTheNextFix() {
        allowLocation()
        open()
        tap("Front door")
        // The first tap selects Front door; the second tap on the selected kind queues a placement
        // for the next fix.
        tap("Front door")
        waitFor("one placement pending")
        fix(40.0005, -75.0005)
        rule.onNodeWithText(accuracyStatus).assertExists()
        val placed = saved().pins.last()
        // The pin takes the fix's exact coordinates, compared as one pair of pairs.
        assertEquals(PinKind.FRONT_DOOR to (40.0005 to -75.0005), placed.kind to (placed.lat to placed.lng))
    }

    @Test
    fun saveMapReportsTheSaveUntilDismissed() {
        open()
        tap("Save map")
        // The notice stays up until Dismiss is pressed.
        waitFor("Map saved locally: pins, links, order and view.")
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Map saved locally", substring = true).assertDoesNotExist()
    }

    @Test
    fun deletingAPinAsksFirst() {
        open()
        // The pin list scrolls inside the screen's scroll, so its Delete is clicked by action.
        val delete = rule.onAllNodesWithText("Delete")[0]
        delete.performSemanticsAction(SemanticsActions.OnClick)
        // Keep closes the dialog with no change, which the count of two confirms.
        rule.onNode(hasText("Keep") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(2, saved().pins.size)
        delete.performSemanticsAction(SemanticsActions.OnClick)
        // The dialog's own Delete is told apart from the row's by its dialog ancestor.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor("1 pins")
        assertEquals(listOf("Side gate"), saved().pins.map { it.label })
    }
}
