/*
 * Tests MapRepository over a temporary maps folder in three areas. The first is whether an open
 * map's recording route survives outside edits, deletion or the folder going away. The second is
 * how the refresh controller orders overlapping requests and keeps entries when a listing fails.
 * The third is SafIO's capped, cancellable stream reading. `opened` repeats the editor's load
 * sequence and counts route-change notifications in `changes`, whose totals the first two tests
 * check.
 */
package com.norvetro.nrlcaroutemap

import android.net.Uri
import android.os.Looper
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreError
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreResult
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the folder path is built only after the TemporaryFolder rule has created its root.
     */
    private val mapsDir by lazy { File(tmp.root, "maps") }
    private val repo by lazy { MapRepository(mapsDir) }
    private var changes = 0

    /**
     * Casts without checking, so an error result fails the test with a ClassCastException.
     */
    private fun <T> ok(r: StoreResult<T>): T = (r as StoreResult.Ok).value
    /**
     * Expects an Io refusal and returns its detail text for comparison.
     */
    private fun refusal(r: StoreResult<*>) = ((r as StoreResult.Err).error as StoreError.Io).detail

    /** A created map opened in the editor, as EditorViewModel.load does. */
    private fun opened() = ok(repo.create("Route")).also {
        // The listener is installed before the map is activated, so the route the open creates is
        // counted too.
        repo.onRecordingRouteChanged = { changes++ }
        repo.activateEditor(it.id)
        repo.editorLoaded(it.id)
    }

    @Test
    fun outsideChangeOrRemovalClosesTheRouteUntilReopened() {
        val doc = opened()
        val route = repo.recordingRoute(doc.id)!!
        // The editor's own saves keep the route.
        ok(repo.save(doc))
        ok(repo.save(doc))
        assertTrue(repo.recordingRouteCurrent(route))

        val file = File(mapsDir, "${doc.id}.json")
        // Appending one space changes the saved file outside the repository.
        file.appendText(" ")
        assertFalse(repo.recordingRouteCurrent(route))
        assertNull(repo.recordingRoute(doc.id))
        // Until the map is reopened, saves are refused with "Reopen required".
        assertEquals("Reopen required", refusal(repo.save(doc)))
        assertTrue(repo.userMessage(StoreError.Io("Reopen required")).startsWith("Saved map changed or was deleted."))
        repo.activateEditor(doc.id)
        repo.editorLoaded(doc.id)
        // Reopening yields a new route that differs from the one closed above.
        val reopened = repo.recordingRoute(doc.id)!!
        assertNotEquals(route, reopened)
        assertEquals(2, changes)

        // Deleting the file closes the reopened route as well.
        file.delete()
        assertNull(repo.recordingRoute(doc.id))
        assertEquals("Reopen required", refusal(repo.save(doc)))
        assertEquals(3, changes)
    }

    @Test
    fun unavailableStorageRefusesWritesOnceNotifiedThenRecovers() {
        val doc = opened()
        val route = repo.recordingRoute(doc.id)!!
        val away = File(tmp.root, "away")
        // Moving the whole folder away makes storage unavailable rather than changing the map.
        assertTrue(mapsDir.renameTo(away))
        assertFalse(repo.recordingRouteCurrent(route))
        assertEquals("Temporarily unavailable", refusal(repo.save(doc)))
        assertEquals(2, changes)
        // The same saved file back: writes resume on a new route without reopening.
        assertTrue(away.renameTo(mapsDir))
        assertNotEquals(route, repo.recordingRoute(doc.id)!!)
        ok(repo.save(doc))
        // Another map failing to load closes this one too.
        repo.editorLoadFailed(ok(repo.create("Other")).id)
        assertNull(repo.recordingRoute(doc.id))
        assertEquals("Reopen required", refusal(repo.save(doc)))
    }

    @Test
    fun onlyTheLatestRefreshPublishesAndAFailedListKeepsTheEntries() {
        val queued = mutableListOf<Runnable>()
        // Queues every dispatched block instead of running it, so the test chooses which refresh's
        // I/O runs and when.
        val io = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = synchronized(queued) { queued += block }
        }
        fun runIo(index: Int) {
            val block = synchronized(queued) { queued.removeAt(index) }
            // Runs the chosen block on its own thread and waits for it, then idles the main looper
            // so results posted there apply.
            thread { block.run() }.join()
            shadowOf(Looper.getMainLooper()).idle()
        }
        ok(repo.create("Alpha"))
        val controller = repo.createRefreshController(CoroutineScope(Job()), ioDispatcher = io)
        // Two refreshes queue two blocks, for request ids 1 and 2.
        controller.refresh()
        controller.refresh()
        runIo(0)
        // Request 1's late result is dropped and leaves request 2 loading.
        assertEquals(MapRepository.RefreshController.State(loadingRequestId = 2), controller.state.value)
        runIo(0)
        assertEquals(listOf("Alpha"), controller.state.value.entries.map { it.name })
        // When request 2 applies, loading clears to 0 and applied becomes 2.
        assertEquals(0L to 2L, controller.state.value.run { loadingRequestId to appliedRequestId })

        // Replaces the maps folder with a plain file, so the next listing fails.
        assertTrue(mapsDir.renameTo(File(tmp.root, "away")) && mapsDir.createNewFile())
        controller.refresh()
        runIo(0)
        assertEquals(listOf("Alpha"), controller.state.value.entries.map { it.name })
        assertEquals("Storage unavailable — the map was not changed.", controller.state.value.errorMessage)
        controller.dispose()
        // Once disposed, the controller starts nothing and refresh returns null.
        assertNull(controller.refresh())
    }

    @Test
    fun readsKeepAtMostOneByteOverTheCapAndReportTheDeclaredSize() {
        // Reads an all-zero stream of `size` bytes with a 39 999-byte cap and an optional declared
        // size.
        fun read(size: Int, declared: Long?) = SafIO.readStream(ByteArrayInputStream(ByteArray(size)), 39_999, declared)!!
        // Worked: 100 000 bytes with the cap at 39 999 keeps 40 000, one past the cap; the
        // matching declared size is taken as the exact total.
        read(100_000, 100_000).run { assertEquals(listOf(40_000L, 100_000L), listOf(bytes.size.toLong(), totalBytes)); assertTrue(truncated && exactCountKnown) }
        // A declared 80 bytes contradicts the 40 000 already read, so the total falls back to the
        // count read and is not exact.
        read(100_000, 80).run { assertEquals(40_000L, totalBytes); assertFalse(exactCountKnown) }
        // Exactly the cap with no declaration is read whole and not truncated.
        read(39_999, null).run { assertEquals(39_999L, totalBytes); assertFalse(truncated) }
        // A stream that keeps returning nothing is given up.
        val stalled = object : InputStream() {
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int) = 0
        }
        assertNull(SafIO.readStream(stalled))
    }

    @Test
    fun cancellingTheReadingCoroutineCancelsTheSignalAndClosesTheStream() = runBlocking {
        val signal = SafIO.AndroidCancellationSignal()
        var closed = false
        lateinit var job: Job
        val ins = object : InputStream() {
            override fun read() = 0
            // The read cancels the reading job while it is in progress, then reports a full
            // buffer.
            override fun read(b: ByteArray, off: Int, len: Int): Int { job.cancel(); return len }
            override fun close() { closed = true }
        }
        val adapter = object : SafIO.ResolverAdapter {
            override fun query(uri: Uri?, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                sortOrder: String?, cancellationSignal: SafIO.CancellationSignalAdapter?) = null
            override fun openInputStream(uri: Uri?) = ins
        }
        // Lazy start, so `job` is assigned before the stream's read can call it; join starts it.
        job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            SafIO.readBytesSuspendWithAdapter(adapter, Uri.parse("content://maps/1"), signalAdapter = signal)
            // Reached only if the read returns normally; the assert needs `closed` still true, so
            // cancellation must end the read and close the stream.
            closed = false
        }
        job.join()
        assertTrue(job.isCancelled && signal.isCanceled() && closed)
    }
}
