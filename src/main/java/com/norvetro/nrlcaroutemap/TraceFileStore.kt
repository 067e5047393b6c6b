/*
 * Persists recorded traces as one checkpoint per trace id, each a fixed sequence of primitive
 * fields inside a tagged envelope. commit validates a trace, checks capacity and writes it.
 * catalog reads each id back in the same field order, validates it again and sorts the results.
 * All public methods are synchronized, so they never interleave on one instance.
 */
package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.PortableV1
import java.io.File

/** One checkpoint file per bounded recording, at most MAX_SESSIONS of them. */
class TraceFileStore(directory: File) : RecordingPersistence {
    private val files = LocalCheckpoint(directory)

    internal var beforeReplace: (() -> Unit)?
        get() = files.beforeReplace
        set(value) { files.beforeReplace = value }

    @Synchronized override fun catalog(): TraceCatalog {
        // Throws rather than marking files damaged when more than MAX_SESSIONS names exist or any
        // name is not a UUID.
        val names = files.names(); require(names.size <= MAX_SESSIONS && names.all(PortableV1::isUuid)) { "Recording store full or unrecognized; retained unchanged" }
        val damaged = mutableListOf<String>()
        // Each id decodes independently; a vanished file, bad envelope, id mismatch or failed
        // validation moves only that id to damaged.
        val traces = names.mapNotNull { id ->
            try {
                // Fields are read in exactly the order commit writes them, so a change on one side
                // must be mirrored on the other.
                CheckpointEnvelope.unpack(files.read(id) ?: error("Checkpoint disappeared"), "NRLCA-local-trace") { input ->
                    val storedId = input.readUTF(); val route = RecordingRoute(input.readUTF(), input.readLong())
                    // The point count is range-checked before List allocates, so a corrupt count
                    // such as 2,000,000 fails fast.
                    RecordedTrace(storedId, route, input.readUTF(), input.readLong(), TraceStatus.valueOf(input.readUTF()), input.readUTF(),
                        List(input.readInt().also { require(it in 0..MAX_POINTS) }) { RecordedFix(input.readDouble(), input.readDouble(), input.readDouble(), input.readLong(), input.readLong(), input.readInt()) })
                }.also { require(it.id == id); validate(it) }
            } catch (_: Exception) { damaged += id; null }
        }.sortedWith(compareByDescending<RecordedTrace> { it.startedMillis }.thenBy { it.id })
        return TraceCatalog(traces, damaged.sorted())
    }

    @Synchronized override fun commit(trace: RecordedTrace) {
        validate(trace); val names = files.names()
        // Overwriting an existing id is allowed even at capacity; a new id is accepted only while
        // fewer than 32 files exist.
        require(names.all(PortableV1::isUuid) && (trace.id in names || names.size < MAX_SESSIONS)) { "Recording store full; delete an old recording explicitly" }
        files.write(trace.id, CheckpointEnvelope.pack("NRLCA-local-trace") { out ->
            out.writeUTF(trace.id); out.writeUTF(trace.route.mapId); out.writeLong(trace.route.epoch); out.writeUTF(trace.routeName)
            out.writeLong(trace.startedMillis); out.writeUTF(trace.status.name); out.writeUTF(trace.message); out.writeInt(trace.points.size)
            trace.points.forEach { p -> out.writeDouble(p.lat); out.writeDouble(p.lng); out.writeDouble(p.accuracy); out.writeLong(p.elapsedMillis); out.writeLong(p.wallMillis); out.writeInt(p.segment) }
        })
    }

    @Synchronized override fun delete(id: String) { require(PortableV1.isUuid(id)); files.delete(id) }

    private fun validate(trace: RecordedTrace) {
        require(PortableV1.isUuid(trace.id) && PortableV1.isUuid(trace.route.mapId) && trace.route.epoch > 0)
        require(trace.routeName.length in 1..80 && trace.message.length <= 240 && trace.startedMillis > 0 && trace.points.size <= MAX_POINTS)
        // These starting values mean the first point needs an elapsedMillis of at least 1 and a
        // segment of 0 or 1.
        var lastElapsed = 0L; var lastSegment = 0; trace.points.forEach { p ->
            require(PortableV1.isValidLat(p.lat) && PortableV1.isValidLng(p.lng) && p.accuracy.isFinite() && p.accuracy >= 0)
            // Each point must be strictly later than the last and keep its segment or raise it by
            // one: segments 0,0,1,2 pass, 0,2 fails.
            require(p.elapsedMillis > lastElapsed && p.wallMillis > 0 && p.segment >= lastSegment && p.segment <= lastSegment + 1)
            lastElapsed = p.elapsedMillis; lastSegment = p.segment
        }
    }

    companion object { const val MAX_POINTS = 10_000; const val MAX_SESSIONS = 32 }
}
