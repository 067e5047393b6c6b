/*
 * Runs the map list screen of MainActivity under Robolectric and checks creating, renaming,
 * deleting and importing maps against the repository. A seed rule stores Alpha and Beta before the
 * activity starts. Document pickers are answered through the activity shadow: answerPicker takes
 * the intent last started for a result and returns a file URI in the app's cache folder. Imports
 * the repository refuses are kept. The tests follow each kept copy through download and deletion,
 * and through the cases where it cannot be kept or written out.
 */
package com.norvetro.nrlcaroutemap

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreResult
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapListScreenTest {
    /**
     * The application whose repository the screen reads.
     */
    private val app get() = ApplicationProvider.getApplicationContext<NrlcaApp>()

    // Two maps saved before the activity starts, so the first list already holds them.
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() {
            // Seeding before the activity starts means the list's first load already holds both
            // maps.
            app.repo.create("Alpha")
            app.repo.create("Beta")
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A document the repository refuses on import, shared by the refusal tests.
     */
    private val refused = """{"schema":"nrlca-map/v2","id":"nope","name":"","updated_at":"x","pins":[],"connections":[]}""".toByteArray()

    /**
     * Names in the order the repository lists them.
     */
    private fun names() = (app.repo.list() as StoreResult.Ok).value.map { it.name }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the list until [text] is composed and shown. */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * Matches only nodes inside a dialog, so a dialog button is not confused with a row button
     * that has the same text.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Without bytes only the path is built and no file is created, so a later exists() shows
     * whether the screen wrote there.
     */
    private fun file(name: String, bytes: ByteArray? = null): File =
        File(app.cacheDir, name).also { f -> bytes?.let { f.writeBytes(it) } }

    /** Answers the picker the screen just started with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        // Takes the intent the screen started for a result; the action check fails the test if a
        // different picker opened.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Answers that intent with RESULT_OK and the URI as its data, as a picker would.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Taps [button], answers its save picker with the file [name], and checks that the file holds
     * [expected] and that no "failed" notice shows (the writer reports within moments of writing).
     */
    private fun saveThroughPicker(button: String, name: String, expected: ByteArray) {
        rule.onNodeWithText(button).performClick()
        val saved = file(name)
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(saved))
        // Waiting for a non-zero length avoids reading the file while it is still empty.
        rule.waitUntil(5_000) { saved.exists() && saved.length() > 0 }
        assertArrayEquals(expected, saved.readBytes())
        // waitUntil throws after 1 s when no failure notice appears, so a failed runCatching means
        // no notice showed, which is what is asserted.
        assertFalse(
            runCatching { rule.waitUntil(1_000) { rule.onAllNodesWithText("failed —", substring = true).fetchSemanticsNodes().isNotEmpty() } }.isSuccess,
        )
    }

    private fun importFile(bytes: ByteArray) {
        rule.onNodeWithText("Import").performClick()
        // The picked file is written into the cache folder first, then handed back as the answer
        // to the Open picker.
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file("picked.json", bytes)))
    }

    /** Waits until the list screen has given way to the editor of the map called [name]. */
    private fun waitForEditor(name: String) = rule.waitUntil(5_000) {
        // Both conditions are needed: the header is gone, and the name alone could still be a list
        // row.
        rule.onAllNodesWithText("Saved maps").fetchSemanticsNodes().isEmpty() &&
            rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun blankNameKeepsTheDialogThenCreateOpensTheEditor() {
        rule.onNodeWithText("New map").performClick()
        // Two spaces only, which the name check refuses.
        rule.onNode(hasSetTextAction()).performTextInput("  ")
        inDialog("Create").performClick()
        waitForText("name: must be 1-80 characters")
        // The dialog stays open after the refusal.
        inDialog("Create a map").assertExists()
        // The typed text stays; what is added joins it, and the repository trims the name.
        rule.onNode(hasSetTextAction()).assert(hasText("  ")).performTextInput("Route 7")
        // The field now holds "  Route 7", and the repository trims it to "Route 7".
        inDialog("Create").performClick()
        waitForEditor("Route 7")
        // The new map is listed after the seeded ones.
        assertEquals(listOf("Alpha", "Beta", "Route 7"), names())
    }

    @Test
    fun renameRefusesATakenNameThenRenames() {
        waitForText("Alpha")
        // Rows are listed by name, so index 0 is Alpha's Rename.
        rule.onAllNodesWithText("Rename")[0].performClick()
        val field = rule.onNode(hasSetTextAction())
        field.assert(hasText("Alpha"))
        field.performTextClearance()
        field.performTextInput("Beta")
        inDialog("Rename").performClick()
        // Beta is already used, so the rename is refused and the dialog stays open.
        waitForText("is already used")
        field.performTextClearance()
        field.performTextInput("Gamma")
        inDialog("Rename").performClick()
        // Success means the dialog title is gone and the new name is shown.
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("Rename map").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText("Gamma").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        // Alpha is gone because it was renamed, not copied.
        assertEquals(listOf("Beta", "Gamma"), names())
    }

    @Test
    fun deleteAsksThenRemovesTheMap() {
        waitForText("Beta")
        // Index 1 is Beta's row, since the rows are in name order.
        rule.onAllNodesWithText("Delete")[1].performClick()
        inDialog("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Beta").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Alpha"), names())
    }

    @Test
    fun importedFileOpensInTheEditor() {
        // A valid v2 document with no pins.
        importFile(
            """{"schema":"nrlca-map/v2","id":"6f1c1a9e-3d55-4c1e-9a3b-2f0f1b5c7d11","name":"Imported",
              |"updated_at":"2026-01-01T10:00:00Z","pins":[],"connections":[]}""".trimMargin().toByteArray(),
        )
        waitForEditor("Imported")
        assertEquals(listOf("Alpha", "Beta", "Imported"), names())
    }

    @Test
    fun refusedImportIsKeptDownloadableAndDeletable() {
        importFile(refused)
        waitForText("The received bytes were kept for download below.")
        // Scrolling to the last control of the kept-file row makes sure its buttons are composed.
        scrollTo("Download metadata")
        // Download writes back exactly the refused bytes.
        saveThroughPicker("Download", "copy.json", refused)
        val kept = (app.repo.listRecovery() as StoreResult.Ok).value.single()
        // The metadata download must match the sidecar the repository holds for the kept file.
        saveThroughPicker("Download metadata", "metadata.json", (app.repo.openRecoverySidecar(kept.id) as StoreResult.Ok).value)

        // The kept file's Delete comes after the maps' rows.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        inDialog("Delete").performClick()
        // The Download button vanishes once the kept file is deleted.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Download").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), (app.repo.listRecovery() as StoreResult.Ok).value)
    }

    @Test
    fun refusedFileThatCannotBeKeptIsOfferedAsACopy() {
        // Fifty earlier refusals fill the store to the limit named in the message.
        repeat(50) { app.repo.importBytes(refused, "old-$it.json") }
        importFile(refused)
        waitForText("The kept-files store is full (50) — nothing more could be kept.")
        scrollTo("Save a copy")
        // When nothing could be kept, the screen offers the refused bytes as a copy to save.
        saveThroughPicker("Save a copy", "refused-copy.json", refused)
    }

    @Test
    fun keptFileDownloadsThatFailSayNothingWasWritten() {
        importFile(refused)
        waitForText("The received bytes were kept for download below.")
        scrollTo("Download metadata")
        // A directory can't be opened for writing.
        rule.onNodeWithText("Download").performClick()
        // The cache folder itself is a directory, so the write must fail.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(app.cacheDir))
        waitForText("Download failed — nothing was written.")

        // The kept file goes while the screen still lists it.
        app.repo.deleteRecovery((app.repo.listRecovery() as StoreResult.Ok).value.single().id)
        rule.onNodeWithText("Download").performClick()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file("copy.json")))
        waitForText("That map is no longer saved here.")
        rule.onNodeWithText("Download metadata").performClick()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file("metadata.json")))
        waitForText("Metadata sidecar unavailable — nothing was written.")
        // Neither target exists; file() creates nothing without bytes, so only a write by the
        // screen could make one.
        assertEquals(false, file("copy.json").exists() || file("metadata.json").exists())
    }

    @Test
    fun unreadableKeptFilesOfferRetry() {
        // A plain file where the kept-files folder belongs: nothing can be kept or listed.
        val blocker = File(app.filesDir, "maps-kept").apply { deleteRecursively(); writeText("") }
        importFile(refused)
        waitForText("The original could not be kept (storage unavailable)")
        scrollTo("Kept refused files unavailable")
        // Removing the blocker lets the store work again before Retry is pressed.
        blocker.delete()
        rule.onNodeWithText("Retry").performClick()
        // Retry disappearing shows that the kept files listed without error.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().isEmpty() }
    }
}
