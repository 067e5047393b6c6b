package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.MapFileStore
import com.norvetro.nrlcaroutemap.core.MapFileStore.Entry
import com.norvetro.nrlcaroutemap.core.MapFileStore.RecoveryEntry
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreError
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreResult
import com.norvetro.nrlcaroutemap.core.PortableMap
import com.norvetro.nrlcaroutemap.core.PortableV1
import com.norvetro.nrlcaroutemap.core.ValidationIssue
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Access to saved map records, their recovery storage and the editor's recording route.
 * All file work goes through MapFileStore; this class maps its StoreResult to user-facing text.
 */
class MapRepository(mapsDir: File) {

    private val store = MapFileStore(mapsDir.toPath())
    private val mapDirectory = mapsDir
    /**
     * The preferences file sits beside the maps directory, not inside it: "maps" gives
     * "maps-editor-state".
     */
    private val editorPreferences =
        EditorPreferencesStore(File(mapsDir.parentFile, mapsDir.name + EDITOR_PREFERENCES_SUFFIX))

    private sealed interface MapObservation {
        data class Readable(val stamp: String) : MapObservation
        data object MissingOrUnsafe : MapObservation
        data object Unavailable : MapObservation
    }

    private fun observeMap(id: String): MapObservation {
        // Ids rejected by PortableV1.isUuid are reported missing without touching the file system.
        if (!PortableV1.isUuid(id)) return MapObservation.MissingOrUnsafe
        val directory = mapDirectory.toPath()
        val path = directory.resolve("$id.json")
        return try {
            // Checked without following links, so a symlinked maps directory reads as Unavailable.
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                return MapObservation.Unavailable
            }
            // A symlink at the map path is not a regular file here, so it reads as
            // MissingOrUnsafe.
            val attrs = Files.readAttributes(
                path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
            )
            // Files over 8 MiB are not treated as readable maps.
            if (!attrs.isRegularFile || attrs.size() > 8_388_608L) {
                return MapObservation.MissingOrUnsafe
            }
            // fileKey can be null and mtime may stay the same across a replacement, so the stamp
            // also includes a SHA-256 of the exact bytes.
            val bytes = Files.readAllBytes(path)
            val key = attrs.fileKey()
            val modified = attrs.lastModifiedTime()
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            // Any change in file key, modification time or content gives a different stamp; a null
            // key prints as "null".
            MapObservation.Readable("$key:$modified:$digest")
        } catch (e: NoSuchFileException) {
            // Only an absent file inside a present directory counts as missing; a vanished
            // directory means storage is unavailable.
            if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) &&
                Files.notExists(path, LinkOption.NOFOLLOW_LINKS)
            ) {
                MapObservation.MissingOrUnsafe
            } else {
                MapObservation.Unavailable
            }
        } catch (e: Exception) {
            // Other failures, such as permission or I/O errors, count as unavailable rather than
            // missing, so the editor is not forced to reload.
            MapObservation.Unavailable
        }
    }

    private var editing: RecordingRoute? = null
    private var mapStamp: String? = null
    private var needsEditorReload = false
    private var routeUnavailable = false
    private var routeEpoch = 0L

    /** Invoked whenever the editing route is replaced, invalidated or cleared. */
    var onRecordingRouteChanged: (() -> Unit)? = null
    private fun markUnavailable() {
        // Repeated storage failures bump the epoch and notify only once, until a readable or
        // missing observation clears the flag.
        if (routeUnavailable) return
        routeUnavailable = true
        // A new epoch makes every previously returned RecordingRoute unequal to editing, so
        // recordingRouteCurrent rejects it.
        editing = editing?.copy(epoch = ++routeEpoch)
        onRecordingRouteChanged?.invoke()
    }

    private fun reconcileEditor(): Boolean {
        val active = editing ?: return false
        when (val observed = observeMap(active.mapId)) {
            is MapObservation.Readable -> {
                routeUnavailable = false
                if (observed.stamp != mapStamp) {
                    // A changed saved generation closes the editor until it is reloaded.
                    needsEditorReload = true
                    mapStamp = observed.stamp
                    editing = active.copy(epoch = ++routeEpoch)
                    onRecordingRouteChanged?.invoke()
                }
                return !needsEditorReload
            }
            MapObservation.Unavailable -> markUnavailable()
            MapObservation.MissingOrUnsafe -> {
                routeUnavailable = false
                // Only the first missing observation after a load bumps the epoch; later ones find
                // the reload already pending and mapStamp null.
                if (!needsEditorReload || mapStamp != null) {
                    needsEditorReload = true
                    mapStamp = null
                    editing = active.copy(epoch = ++routeEpoch)
                    onRecordingRouteChanged?.invoke()
                }
            }
        }
        return false
    }

    @Synchronized
    private fun acknowledgeMapWrite(id: String) {
        if (editing?.mapId != id) return
        when (val observed = observeMap(id)) {
            is MapObservation.Readable -> {
                // needsEditorReload is left as is, so a write never reopens a closed editor.
                mapStamp = observed.stamp
                routeUnavailable = false
            }
            MapObservation.Unavailable -> markUnavailable()
            MapObservation.MissingOrUnsafe -> {
                // Not expected after a successful write; fall back to the checked reconciliation.
                reconcileEditor()
            }
        }
    }

    @Synchronized
    fun activateEditor(id: String) {
        // Every newly activated editor starts closed until editorLoaded confirms the
        // observed generation.
        needsEditorReload = true
        // Null when the map cannot be read; editorLoaded then never reopens, since it requires a
        // non-null held stamp.
        val observed = (observeMap(id) as? MapObservation.Readable)?.stamp
        val active = editing
        // Same map, same stamp and storage available keeps the existing route and epoch; writes
        // stay blocked until editorLoaded.
        if (active?.mapId != id || mapStamp != observed || routeUnavailable) {
            routeEpoch += 1
            editing = RecordingRoute(mapId = id, epoch = routeEpoch)
            mapStamp = observed
            routeUnavailable = false
            onRecordingRouteChanged?.invoke()
        }
    }

    /** Called by the editor once it has loaded the map. */
    @Synchronized
    fun editorLoaded(id: String) {
        if (editing?.mapId != id) return
        when (val observed = observeMap(id)) {
            is MapObservation.Readable -> {
                val loadedAgainstTheGenerationHeldOpen =
                    mapStamp != null && mapStamp == observed.stamp
                if (loadedAgainstTheGenerationHeldOpen) {
                    // The saved file is still the generation observed at activation, so the
                    // editor may be reopened for writes.
                    needsEditorReload = false
                    routeUnavailable = false
                } else {
                    // The file changed since activation; keep the editor closed.
                    reconcileEditor()
                }
            }
            else -> reconcileEditor()
        }
    }

    /** An open that never reached the editor; the current route is invalidated. */
    @Synchronized
    fun editorLoadFailed(id: String) {
        // A failed load of a different map still closes and invalidates the current route.
        if (editing?.mapId == id) {
            reconcileEditor()
            return
        }
        if (editing == null) return
        needsEditorReload = true
        editing = editing?.copy(epoch = ++routeEpoch)
        onRecordingRouteChanged?.invoke()
    }

    @Synchronized
    fun recordingRoute(id: String): RecordingRoute? {
        val active = editing?.takeIf { it.mapId == id } ?: return null
        return active.takeIf { reconcileEditor() }
    }

    @Synchronized
    fun recordingRouteCurrent(route: RecordingRoute): Boolean {
        if (editing != route || !reconcileEditor()) return false
        // reconcileEditor may have replaced editing with a new epoch, so equality is checked
        // again.
        return editing == route
    }

    /** Reads the saved editor preferences; any failure is returned, not thrown. */
    fun savedEditorPreferences() = runCatching { editorPreferences.read() }

    /** Saves the last edited map and layer; any failure is returned, not thrown. */
    fun rememberEditor(id: String, layer: String? = null): Result<Unit> = runCatching {
        editorPreferences.save(id, layer)
    }

    fun list(): StoreResult<List<Entry>> = store.list()

    fun open(id: String): StoreResult<PortableMap> = store.open(id)

    /** Error for writes refused while the editor route is closed. */
    private fun guardedWriteError(): StoreResult.Err = StoreResult.Err(
        StoreError.Io(if (needsEditorReload) "Reopen required" else "Temporarily unavailable")
    )

    @Synchronized
    fun save(doc: PortableMap): StoreResult<Unit> {
        // Only writes to the map being edited are gated; other maps are saved directly.
        if (editing?.mapId == doc.id && !reconcileEditor()) return guardedWriteError()
        // updatedAt is the time of this save, not the caller's value.
        val saved = doc.copy(updatedAt = Instant.now().toString())
        val result = store.save(saved)
        // Adopt the stamp of our own write; without this the next save would see a changed
        // generation and be refused with "Reopen required".
        if (result is StoreResult.Ok) acknowledgeMapWrite(doc.id)
        return result
    }

    /** Create fresh (new UUID), persist, and return the new document. */
    fun create(name: String): StoreResult<PortableMap> {
        val n = name.trim()
        // Length is checked after trimming and counts UTF-16 units; "  a  " is stored as "a".
        if (n.isEmpty() || n.length > 80) {
            return StoreResult.Err(StoreError.Invalid(listOf(ValidationIssue("name", "must be 1-80 characters"))))
        }
        val doc = PortableMap(
            id = PortableV1.newUuid(),
            name = n,
            updatedAt = Instant.now().toString(),
        )
        // The error is re-wrapped because the result types differ; on success the document built
        // here is returned.
        return when (val r = store.save(doc)) {
            is StoreResult.Ok -> StoreResult.Ok(doc)
            is StoreResult.Err -> StoreResult.Err(r.error)
        }
    }

    @Synchronized
    fun rename(id: String, newName: String): StoreResult<PortableMap> {
        if (editing?.mapId == id && !reconcileEditor()) return guardedWriteError()
        val result = store.rename(id, newName.trim())
        if (result is StoreResult.Ok) acknowledgeMapWrite(id)
        return result
    }

    @Synchronized
    fun delete(id: String): StoreResult<Unit> {
        // Deletion is not gated by the editor state, and the route closes only when the delete
        // succeeded.
        val result = store.delete(id)
        val deletedEditor = result is StoreResult.Ok && editing?.mapId == id
        if (deletedEditor) {
            // The edited map is gone; close its route.
            editing = null
            mapStamp = null
            routeUnavailable = false
            // The epoch still advances with no route, so a later route never repeats an earlier
            // epoch.
            routeEpoch += 1
            onRecordingRouteChanged?.invoke()
        }
        return result
    }

    // ── wire-in ────────────────────────────────────────────────────────────────
    fun importText(text: String, bytes: Long) = store.importText(text, bytes)
    fun importTextWithReport(text: String, bytes: Long) = store.importTextWithReport(text, bytes)
    fun importBytes(raw: ByteArray, sourceName: String? = null, bytes: Long = raw.size.toLong()) =
        store.importBytes(raw, sourceName, bytes)
    fun importBytesWithReport(raw: ByteArray, sourceName: String? = null, bytes: Long = raw.size.toLong()) =
        store.importBytesWithReport(raw, sourceName, bytes)
    fun recoveryFull(): Boolean = store.recoveryFull()
    fun exportText(doc: PortableMap): StoreResult<String> = store.exportText(doc)
    fun exportV1(doc: PortableMap, dropConnections: Boolean = false): StoreResult<String> =
        store.exportV1(doc, dropConnections)
    fun listRecovery() = store.listRecovery()
    fun openRecovery(id: String) = store.openRecovery(id)
    fun openRecoverySidecar(id: String) = store.openRecoverySidecar(id)
    fun deleteRecovery(id: String) = store.deleteRecovery(id)
    fun audit() = store.audit()

    /**
     * Reads the recovery archive. On failure the previous entries are kept and marked stale
     * if there were any.
     */
    fun queryRecoveryState(previous: RecoveryState? = null): RecoveryState {
        val recoveryFull = store.recoveryFull()
        return when (val r = store.listRecovery()) {
            is StoreResult.Ok -> RecoveryState(r.value, isFull = recoveryFull)
            is StoreResult.Err -> RecoveryState(
                entries = previous?.entries.orEmpty(),
                error = userMessage(r.error),
                isStale = previous?.entries?.isNotEmpty() == true,
                isFull = recoveryFull
            )
        }
    }

    // ── user-message mapping ───────────────────────────────────────────────────
    fun userMessage(error: StoreError): String = when (error) {
        is StoreError.Io -> when (error.detail) {
            // Discriminators set by guardedWriteError.
            "Reopen required" ->
                "Saved map changed or was deleted. Reopen it before saving again; this edit was not written."
            "Temporarily unavailable" ->
                "Storage temporarily unavailable — the map was not changed. Retry after the original saved file is available."
            else -> "Storage unavailable — the map was not changed."
        }
        is StoreError.NotFound -> "That map is no longer saved here."
        is StoreError.NameTaken -> "Name “${error.name}” is already used."
        is StoreError.Oversized ->
            "File too large (${(error.bytes) / 1024} KB) — import refused, nothing changed." +
                keptNote(error.recoveryId, error.recoveryFull)
        is StoreError.Invalid ->
            "Import refused — nothing changed:\n" +
                error.issues.take(6).joinToString("\n") { "• ${it.path}: ${it.reason}" } +
                keptNote(error.recoveryId, error.recoveryFull)
    }

    fun createRefreshController(
        parentScope: CoroutineScope,
        ownerDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
        ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    ): RefreshController = RefreshController(this, parentScope, ownerDispatcher, ioDispatcher)

    data class RecoveryState(
        val entries: List<RecoveryEntry> = emptyList(),
        val error: String? = null,
        val isStale: Boolean = false,
        val isFull: Boolean = false,
    )

    /**
     * Runs catalogue/recovery reads off the owner thread and publishes the result of the latest
     * issued request on the owner. Disposal cancels all outstanding work.
     */
    class RefreshController(
        private val repo: MapRepository,
        parentScope: CoroutineScope,
        ownerDispatcher: CoroutineDispatcher,
        private val ioDispatcher: CoroutineDispatcher,
    ) {
        // A child of the parent's Job, so cancelling the parent cancels this controller, while
        // dispose() cancels only this controller's work.
        private val lifetime: CompletableJob = Job(parentScope.coroutineContext[Job])
        private val workScope = CoroutineScope(
            parentScope.coroutineContext + ownerDispatcher + lifetime
        )
        // Captured at construction, so the controller must be created on the thread that will call
        // refresh() and dispose().
        private val ownerThread = Thread.currentThread()
        private var disposed = false

        data class State(
            val entries: List<Entry> = emptyList(),
            val recoveryState: RecoveryState = RecoveryState(),
            val errorMessage: String? = null,
            val loadingRequestId: Long = 0L,
            val appliedRequestId: Long = 0L,
        )

        /** Result of one refresh query. */
        data class QueryResult(
            val requestId: Long,
            val entries: List<Entry>?,
            val errorMessage: String?,
            val recoveryState: RecoveryState,
        )

        class Request internal constructor(
            /** Positive generation identifier copied from [State.loadingRequestId]; 0 is never issued. */
            val id: Long,
            val job: Job,
            internal val query: Deferred<QueryResult>,
        )

        private val mutableState = MutableStateFlow(State())
        val state: StateFlow<State> = mutableState.asStateFlow()

        private var latestIssuedId = 0L

        private fun requireOwnerThread() {
            check(Thread.currentThread() === ownerThread) {
                "Refresh state must be used on its owner thread"
            }
        }

        /**
         * Publish `loading(id)`, then perform list() and queryRecoveryState() on the IO
         * dispatcher. The result is applied on the owner only if it belongs to the latest issued
         * request; a failed catalogue read keeps the current entries.
         */
        fun refresh(): Request? {
            requireOwnerThread()
            if (disposed || !lifetime.isActive) return null
            // Ids start at 1, so 0 in State means "not loading" or "nothing applied yet".
            val id = ++latestIssuedId
            val previousRecovery = state.value.recoveryState
            mutableState.value = state.value.copy(loadingRequestId = id)
            // Started lazily, when the launched job awaits it.
            val query = workScope.async(ioDispatcher, CoroutineStart.LAZY) {
                // Fails if ioDispatcher runs this block on the owner thread.
                check(Thread.currentThread() !== ownerThread) {
                    "Repository refresh IO must leave the owner thread"
                }
                val listResult = repo.list()
                val recoveryState = repo.queryRecoveryState(previousRecovery)
                val entries = if (listResult is StoreResult.Ok) listResult.value else null
                val error = if (listResult is StoreResult.Err) {
                    repo.userMessage(listResult.error)
                } else null
                QueryResult(id, entries, error, recoveryState)
            }
            val job = workScope.launch {
                val result = query.await()
                // If disposal or cancellation happened during the await, stop here before touching
                // state.
                ensureActive()
                requireOwnerThread()
                // Only the most recently issued request publishes. With requests 1 and 2 in
                // flight, a late result for 1 is dropped even if 2 has not finished.
                if (!disposed && lifetime.isActive && result.requestId == latestIssuedId) {
                    mutableState.value = state.value.copy(
                        entries = result.entries ?: state.value.entries,
                        recoveryState = result.recoveryState,
                        errorMessage = result.errorMessage,
                        appliedRequestId = result.requestId,
                    )
                }
            }
            job.invokeOnCompletion {
                // A cancelled outer coroutine can complete even if its detached IO child has not.
                query.cancel()
                // Completion handlers run on whichever thread completes the job, so clearing the
                // loading id is sent back to the owner. After disposal that launch does nothing,
                // which finishLoading tolerates.
                if (Thread.currentThread() === ownerThread) finishLoading(id) else workScope.launch { finishLoading(id) }
            }
            return Request(id, job, query)
        }

        private fun finishLoading(id: Long) {
            requireOwnerThread()
            // Clears only its own id: if request 1 finishes after request 2 was issued,
            // loadingRequestId stays 2.
            if (!disposed && lifetime.isActive && state.value.loadingRequestId == id) {
                mutableState.value = state.value.copy(loadingRequestId = 0L)
            }
        }

        /** Idempotent owner-thread teardown; any late owner continuation is neutralized. */
        fun dispose() {
            requireOwnerThread()
            if (!disposed) {
                disposed = true
                lifetime.cancel()
            }
        }
    }
    private fun keptNote(recoveryId: String?, recoveryFull: Boolean): String = when {
        recoveryId != null -> "\nThe received bytes were kept for download below."
        recoveryFull ->
            "\nThe kept-files store is full (50) — nothing more could be kept. Delete old kept files to make room, then import again; your file on your device is unchanged."
        else -> "\nThe original could not be kept (storage unavailable); your file on your device is unchanged."
    }

    private companion object {
        const val EDITOR_PREFERENCES_SUFFIX = "-editor-state"
    }
}
