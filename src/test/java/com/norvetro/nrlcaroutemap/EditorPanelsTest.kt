/*
 * Robolectric Compose tests of the map editor's pin list, connection and edit panels, each checked
 * both on screen and in the stored document. The seed rule saves an empty map named "Route 9"
 * before the activity starts, and every test first calls open, which writes its pins and
 * connections into that map and opens it from the list. Steps then wait for text or poll the
 * store, because the UI persists changes on its own schedule. The saved helper reads the document
 * back from the repository each time, so asserts see what was written, not UI state.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreResult
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortableConnection
import com.norvetro.nrlcaroutemap.core.PortableMap
import com.norvetro.nrlcaroutemap.core.PortablePin
import com.norvetro.nrlcaroutemap.core.PortableV1.newUuid
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorPanelsTest {
    private val app get() = ApplicationProvider.getApplicationContext<NrlcaApp>()
    /**
     * Set only by the seed rule, so reading it before that rule runs throws.
     */
    private lateinit var mapId: String

    // The map is saved before the activity starts, so the list already shows it.
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() {
            // The cast turns a failed create into a setup failure instead of a test that runs
            // against no map.
            mapId = (app.repo.create("Route 9") as StoreResult.Ok).value.id
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // About 111 m from the mailbox to the park point and 11 m on to the door.
    private val mailbox = PortablePin(newUuid(), PinKind.MAILBOX, 40.0, -75.0, "A")
    private val park = PortablePin(newUuid(), PinKind.PARK_POINT, 40.001, -75.0, "B")
    private val door = PortablePin(newUuid(), PinKind.FRONT_DOOR, 40.0011, -75.0, "C", note = "blue gate")
    /**
     * One connection over the three pins above, for tests that start already linked.
     */
    private val link = PortableConnection(newUuid(), mailbox.id, park.id, door.id)

    /**
     * Reads the store afresh on every call, so each assert sees the latest write.
     */
    private fun saved(): PortableMap = (app.repo.open(mapId) as StoreResult.Ok).value

    /** Saves [pins] and [conns] into the map, then opens it from the list. */
    private fun open(pins: List<PortablePin>, conns: List<PortableConnection> = emptyList()) {
        // The schema is forced to v2 because validation refuses any connection on a v1 document.
        // The save result is not checked, so an invalid setup leaves the map unchanged.
        app.repo.save(saved().copy(schema = "nrlca-map/v2", pins = pins, connections = conns))
        waitForText("Route 9")
        rule.onNodeWithText("Open").performClick()
        // The editor is taken as ready once its undo button shows.
        waitForText("Undo last placement")
    }

    /**
     * Polls for up to 5000 ms; the substring match lets a test wait on the start of a longer
     * message.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling first reaches buttons that sit below the visible part of the panels.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** A row of the pin list, scrolled into view. */
    private fun pinRow(title: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollTo()
            .let { rule.onNode(hasText(title) and isSelectable() and hasAnyAncestor(hasScrollToIndexAction())) }

    /** A connection's endpoint, named as the pin list names the pin. */
    private fun endpoint(title: String) = rule.onNode(hasText(title) and hasClickAction() and !isSelectable())

    /**
     * Limits matching to a dialog, so labels such as "Delete" or "Latitude" that also appear in
     * the panels are not hit.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun connectFromThePinListRefusesAWrongKindThenShowsTheLegs() {
        open(listOf(mailbox, park, door))
        tap("Connect")
        waitForText("Connect step 1 of 3")
        // At step 1 only a mailbox is accepted, so a park point is refused and the step stays the
        // same.
        pinRow("Park point “B”").performClick()
        waitForText("Connect needs a mailbox pin next — nothing changed.")
        pinRow("Mailbox “A”").performClick()
        waitForText("Connect step 2 of 3")
        pinRow("Park point “B”").performClick()
        pinRow("Front door “C”").performClick()

        // 0.001° of latitude is about 111 m, which is about 365 ft; the 0.0001° to the door is
        // about 11 m, or 36 ft.
        waitForText("Drive to park: 365 ft")
        rule.onNodeWithText("Walk to door: 36 ft", substring = true).assertExists()
        // The step prompt is gone once the third pin is picked and the connection is made.
        rule.onNodeWithText("Connect step", substring = true).assertDoesNotExist()
        val conn = saved().connections.single()
        // The order of the picks decides which pin fills which role.
        assertEquals(listOf(mailbox.id, park.id, door.id), listOf(conn.mailbox, conn.park, conn.front))
    }

    @Test
    fun boxNumberIsSetThenClearedByAnEmptyField() {
        open(listOf(mailbox, park, door), listOf(link))
        val field = rule.onNode(hasSetTextAction() and hasText("Box number"))
        field.performScrollTo().performTextInput("R9-12")
        tap("Set box")
        rule.waitUntil(5_000) { saved().connections.single().boxNumber == "R9-12" }
        // An empty field clears the box number to null, not to an empty string.
        field.performTextReplacement("")
        tap("Set box")
        rule.waitUntil(5_000) { saved().connections.single().boxNumber == null }
    }

    @Test
    fun endpointTapTogglesTheSelectionAndRemoveKeepsThePins() {
        open(listOf(mailbox, park, door), listOf(link))
        // The endpoint matcher leaves out selectable nodes, so this taps the connection's
        // endpoint, not the pin row with the same title.
        endpoint("Park point “B”").performScrollTo().performClick()
        pinRow("Park point “B”").assertIsSelected()
        endpoint("Park point “B”").performScrollTo().performClick()
        pinRow("Park point “B”").assertIsNotSelected()

        tap("Remove connection")
        waitForText("Connection removed — pins kept.")
        rule.onNodeWithText("Drive to park", substring = true).assertDoesNotExist()
        assertEquals(3, saved().pins.size)
        assertEquals(emptyList<PortableConnection>(), saved().connections)
    }

    @Test
    fun editChangesLabelAndCoordinatesAndRefusesOutOfRange() {
        open(listOf(mailbox, door))
        pinRow("Front door “C”")
        rule.onNodeWithText("blue gate").assertExists()
        // Index 1 is taken as the door's Edit, the second of two rows.
        rule.onAllNodesWithText("Edit")[1].performClick()
        inDialog("Label").performTextReplacement("Back door")
        // 95 is outside the −85…85 latitude range, so the whole edit is refused, label included.
        inDialog("Latitude").performTextReplacement("95")
        inDialog("Save").performClick()
        // Refused: the dialog stays with the reason and nothing is saved.
        inDialog("Coordinates must be numbers inside lat −85…85, lng −180…180.").assertExists()
        assertEquals(door, saved().pins[1])

        inDialog("Latitude").performTextReplacement("41.5")
        inDialog("Longitude").performTextReplacement("-74.25")
        inDialog("Save").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        pinRow("Front door “Back door”").assertExists()
        // Id, kind and note are kept; only the edited fields change.
        assertEquals(door.copy(label = "Back door", lat = 41.5, lng = -74.25), saved().pins[1])
    }

    @Test
    fun deletingAPinDropsItsConnections() {
        open(listOf(mailbox, park, door), listOf(link))
        pinRow("Mailbox “A”")
        // Index 0 is the mailbox's Delete, the first row.
        rule.onAllNodesWithText("Delete")[0].performClick()
        // The confirmation is the editor screen's; its Delete confirms.
        inDialog("Delete").performClick()
        waitForText("Pin deleted; removed 1 connection(s) that used it — other links kept.")
        // The remaining pins keep their order.
        assertEquals(listOf(park, door), saved().pins)
        assertEquals(emptyList<PortableConnection>(), saved().connections)
    }

    @Test
    fun mailboxesAFootApartShowTheProximityWarning() {
        // 0.0000027° of latitude is about 0.3 m.
        open(listOf(mailbox, mailbox.copy(id = newUuid(), lat = 40.0000027, label = "D")))
        // 0.3 m divided by 0.3048 m per foot gives the 1.0 ft shown.
        waitForText("Mailbox “A” and Mailbox “D” are about 1.0 ft apart")
        // Moving one away clears the warning.
        pinRow("Mailbox “D”")
        rule.onAllNodesWithText("Edit")[1].performClick()
        // 40.01 moves D about 1.1 km north of A.
        inDialog("Latitude").performTextReplacement("40.01")
        inDialog("Save").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("apart", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun draggingAKindOntoTheMapPlacesIt() {
        open(emptyList())
        // The content description is searched in the unmerged tree because the merged tree can
        // fold it into a parent node.
        val glyph = rule.onNode(hasContentDescription("Drag front door onto the map"), useUnmergedTree = true)
        glyph.performScrollTo()
        // Let go over the picker itself: outside the map, nothing is placed.
        glyph.performTouchInput {
            down(center)
            // A 20 px drag downward ends over the picker, so it counts as a release outside the
            // map.
            moveBy(Offset(0f, 20f))
            up()
        }
        rule.waitForIdle()
        assertEquals(emptyList<PortablePin>(), saved().pins)
        // The picker sits right under the map, so 120 px up puts the glyph's tip on the map.
        glyph.performTouchInput {
            down(center)
            moveBy(Offset(0f, -20f))
            moveBy(Offset(0f, -100f))
            up()
        }
        // Waits for the drop to reach the store before reading the kind.
        rule.waitUntil(5_000) { saved().pins.size == 1 }
        assertEquals(PinKind.FRONT_DOOR, saved().pins.single().kind)
        // The new pin has no label, so its row reads "Front door" alone, and it starts selected.
        pinRow("Front door").assertIsSelected()
    }
}
