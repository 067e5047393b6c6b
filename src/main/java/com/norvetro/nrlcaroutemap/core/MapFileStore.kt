package com.norvetro.nrlcaroutemap.core

import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved maps, one `<uuid>.json` per map in [dir], and the kept-files store for refused imports
 * beside it ("maps" gives "maps-kept"). Every failure is returned as [StoreResult.Err], never
 * thrown.
 */
class MapFileStore(private val dir: Path) {

    /** One map file as a list row shows it; [issues] is non-empty only in [audit]. */
    data class Entry(
        val id: String,
        val name: String,
        val updatedAt: String,
        val pinCount: Int,
        val issues: List<ValidationIssue> = emptyList(),
    )

    /** One kept refused file, as its metadata sidecar describes it. */
    data class RecoveryEntry(
        val id: String,
        val sourceName: String?,
        val bytes: Long,
        val keptAt: String,
        val reasons: List<String>,
    )

    /** A saved import and the parts left out of it; a connection's reason starts "connection:". */
    data class ImportReport(val doc: PortableMap, val dropped: List<LegacyMigrate.DroppedPin>)

    sealed interface StoreError {
        data class Io(val detail: String) : StoreError
        data object NotFound : StoreError
        data class NameTaken(val name: String) : StoreError

        /** [recoveryId] is set when the bytes were kept; [recoveryFull] when the store had no room. */
        data class Oversized(
            val bytes: Long,
            val recoveryId: String?,
            val recoveryFull: Boolean,
        ) : StoreError
        data class Invalid(
            val issues: List<ValidationIssue>,
            val recoveryId: String? = null,
            val recoveryFull: Boolean = false,
        ) : StoreError
    }

    sealed interface StoreResult<out T> {
        data class Ok<out T>(val value: T) : StoreResult<T>
        data class Err(val error: StoreError) : StoreResult<Nothing>
    }

    private val keptDir: Path = dir.resolveSibling("${dir.fileName}-kept")

    private fun mapPath(id: String) = dir.resolve("$id.json")
    private fun keptPath(id: String) = keptDir.resolve("$id.bin")
    private fun sidecarPath(id: String) = keptDir.resolve("$id.meta.json")

    /** Runs [block]; a missing file is NotFound and any other failure Io. */
    private inline fun <T> io(block: () -> StoreResult<T>): StoreResult<T> = try {
        block()
    } catch (e: NoSuchFileException) {
        StoreResult.Err(StoreError.NotFound)
    } catch (e: Exception) {
        StoreResult.Err(StoreError.Io(e.toString()))
    }

    /** Ids of the `<uuid><suffix>` files in [folder], which is created when missing. */
    private fun ids(folder: Path, suffix: String): List<String> =
        Files.newDirectoryStream(Files.createDirectories(folder)).use { files ->
            files.map { it.fileName.toString() }.filter { it.endsWith(suffix) }
                .map { it.removeSuffix(suffix) }.filter(PortableV1::isUuid)
        }

    /** Strict UTF-8: malformed bytes give null instead of replacement characters. */
    private fun utf8(raw: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString()
    } catch (e: CharacterCodingException) {
        null
    }

    /** Temp file, then move over the target, as LocalCheckpoint writes. */
    private fun writeAtomically(target: Path, bytes: ByteArray) {
        val temp = Files.createTempFile(Files.createDirectories(target.parent), ".write-", ".tmp")
        try {
            FileOutputStream(temp.toFile()).use { it.write(bytes); it.fd.sync() }
            Files.move(temp, target, ATOMIC_MOVE, REPLACE_EXISTING)
        } catch (error: Throwable) {
            runCatching { Files.deleteIfExists(temp) }
            throw error
        }
    }

    /** Files over the import cap are not readable maps, nor is a file not named after its id. */
    private fun readMap(id: String): ParseResult {
        val path = mapPath(id)
        if (Files.size(path) > PortableV1.MAX_IMPORT_BYTES) {
            return ParseResult(
                null,
                listOf(ValidationIssue("$", "over ${PortableV1.MAX_IMPORT_BYTES} bytes")),
            )
        }
        val text = utf8(Files.readAllBytes(path))
            ?: return ParseResult(null, listOf(ValidationIssue("$", "not UTF-8 text")))
        val parsed = PortableJson.parse(text)
        return if (parsed.doc == null || parsed.doc.id == id) parsed
        else parsed.copy(issues = parsed.issues + ValidationIssue("id", "does not match the file name"))
    }

    /** Every map file with its issues; one that cannot be read carries that as its issue. */
    private fun scan(): List<Entry> = ids(dir, ".json").map { id ->
        val parsed = try {
            readMap(id)
        } catch (e: Exception) {
            ParseResult(null, listOf(ValidationIssue("$", "unreadable: $e")))
        }
        Entry(
            id,
            parsed.doc?.name ?: "",
            parsed.doc?.updatedAt ?: "",
            parsed.doc?.pins?.size ?: 0,
            parsed.issues,
        )
    }

    /** validate's issues, plus the id that names the file. */
    private fun issuesOf(doc: PortableMap): List<ValidationIssue> =
        (
            if (PortableV1.isUuid(doc.id)) emptyList()
            else listOf(ValidationIssue("id", "not a UUID"))
        ) + doc.validate()

    /** The maps that read and validate, by name. */
    fun list(): StoreResult<List<Entry>> =
        io {
            StoreResult.Ok(
                scan().filter { it.issues.isEmpty() }.sortedWith(ListEntryNameComparator()),
            )
        }

    /** Every map file, those left out of [list] included, each with its issues. */
    fun audit(): StoreResult<List<Entry>> =
        io { StoreResult.Ok(scan().sortedWith(AuditEntryNameComparator())) }

    fun open(id: String): StoreResult<PortableMap> {
        if (!PortableV1.isUuid(id)) return StoreResult.Err(StoreError.NotFound)
        return io {
            val parsed = readMap(id)
            if (parsed.ok) StoreResult.Ok(parsed.doc!!)
            else StoreResult.Err(StoreError.Invalid(parsed.issues))
        }
    }

    /** Writes a valid document whose name no other map has, compared ignoring case. */
    @Synchronized
    fun save(doc: PortableMap): StoreResult<Unit> {
        val issues = issuesOf(doc)
        if (issues.isNotEmpty()) return StoreResult.Err(StoreError.Invalid(issues))
        return io {
            val taken = scan().any {
                it.issues.isEmpty() && !it.id.equals(doc.id, ignoreCase = true) &&
                    it.name.lowercase() == doc.name.lowercase()
            }
            if (taken) StoreResult.Err(StoreError.NameTaken(doc.name))
            else {
                writeAtomically(mapPath(doc.id), PortableJson.serialize(doc).toByteArray())
                StoreResult.Ok(Unit)
            }
        }
    }

    @Synchronized
    fun rename(id: String, name: String): StoreResult<PortableMap> {
        val doc = when (val r = open(id)) {
            is StoreResult.Ok -> r.value.copy(name = name, updatedAt = Instant.now().toString())
            is StoreResult.Err -> return r
        }
        return when (val r = save(doc)) {
            is StoreResult.Ok -> StoreResult.Ok(doc)
            is StoreResult.Err -> r
        }
    }

    @Synchronized
    fun delete(id: String): StoreResult<Unit> {
        if (!PortableV1.isUuid(id)) return StoreResult.Err(StoreError.NotFound)
        return io { Files.delete(mapPath(id)); StoreResult.Ok(Unit) }
    }

    fun importText(text: String, bytes: Long): StoreResult<PortableMap> =
        importTextWithReport(text, bytes).doc()

    fun importTextWithReport(text: String, bytes: Long): StoreResult<ImportReport> =
        importBytesWithReport(text.toByteArray(), null, bytes)

    fun importBytes(raw: ByteArray, sourceName: String?, bytes: Long): StoreResult<PortableMap> =
        importBytesWithReport(raw, sourceName, bytes).doc()

    private fun StoreResult<ImportReport>.doc(): StoreResult<PortableMap> = when (this) {
        is StoreResult.Ok -> StoreResult.Ok(value.doc)
        is StoreResult.Err -> this
    }

    /** Saves [raw] as a new map; a refused file is kept with its sidecar when there is room. */
    @Synchronized
    fun importBytesWithReport(
        raw: ByteArray,
        sourceName: String?,
        bytes: Long,
    ): StoreResult<ImportReport> {
        if (bytes > PortableV1.MAX_IMPORT_BYTES) {
            val (kept, full) =
                keep(raw, sourceName, bytes, listOf("over ${PortableV1.MAX_IMPORT_BYTES} bytes"))
            return StoreResult.Err(StoreError.Oversized(bytes, kept, full))
        }
        val dropped = mutableListOf<LegacyMigrate.DroppedPin>()
        val parsed = utf8(raw)?.let { readImport(it, dropped) }
            ?: ParseResult(null, listOf(ValidationIssue("$", "not UTF-8 text")))
        val doc = parsed.doc ?: return refuse(raw, sourceName, bytes, parsed.issues)
        return io {
            // An import never overwrites a saved map: an id already saved gets a fresh one.
            val fresh = if (ids(dir, ".json").any { it.equals(doc.id, ignoreCase = true) }) {
                doc.copy(id = PortableV1.newUuid())
            } else doc
            when (val r = save(fresh)) {
                is StoreResult.Ok -> StoreResult.Ok(ImportReport(fresh, dropped))
                is StoreResult.Err ->
                    if (r.error is StoreError.Invalid) {
                        refuse(raw, sourceName, bytes, r.error.issues)
                    } else {
                        r
                    }
            }
        }
    }

    /**
     * A file with no `schema` goes through [LegacyMigrate]. A v1/v2 file is taken part by part:
     * a pin or connection with issues of its own is left out and added to [dropped], while issues
     * of the document itself refuse it.
     */
    private fun readImport(text: String, dropped: MutableList<LegacyMigrate.DroppedPin>): ParseResult {
        val root = try {
            StrictJson.parseValue(text)
        } catch (e: Exception) {
            null
        }
        // PortableJson names what is wrong with text that is not an object.
        if (root !is JSONObject) return PortableJson.parse(text)
        if (!root.has("schema")) {
            val r = LegacyMigrate.migrate(text)
            dropped += r.dropped
            return ParseResult(
                r.doc,
                if (r.doc == null) listOf(ValidationIssue("$", r.reason)) else emptyList(),
            )
        }
        // Non-objects are taken out first, so the indices parse reports match the document's lists.
        val pinAt = objectsOnly(root, "pins") {
            dropped += LegacyMigrate.DroppedPin(it, "not an object")
        }
        val connAt = objectsOnly(root, "connections") {
            dropped += LegacyMigrate.DroppedPin(it, "connection: not an object")
        }
        val parsed = PortableJson.parse(root.toString())
        val doc = parsed.doc!!
        val own = parsed.issues.groupBy { PART.find(it.path)?.value }
        own[null]?.let { return ParseResult(null, it) }
        val pins = doc.pins.filterIndexed { k, _ ->
            own["pins[$k]"]?.also { dropped += LegacyMigrate.DroppedPin(pinAt[k], reasons(it)) } == null
        }
        // Checked against the pins kept, so a connection to a pin left out is left out too.
        val cross =
            PortableV2.validateConnections(pins, doc.connections)
                .groupBy { PART.find(it.path)?.value }
        val connections = doc.connections.filterIndexed { k, _ ->
            val issues =
                (own["connections[$k]"].orEmpty() + cross["connections[$k]"].orEmpty()).distinct()
            issues.isEmpty().also {
                if (!it) {
                    dropped += LegacyMigrate.DroppedPin(connAt[k], "connection: ${reasons(issues)}")
                }
            }
        }
        return ParseResult(doc.copy(pins = pins, connections = connections), emptyList())
    }

    /** Takes the non-objects out of [root]'s [key] array; gives the original index of each kept. */
    private fun objectsOnly(root: JSONObject, key: String, leftOut: (Int) -> Unit): List<Int> {
        val all = root.opt(key) as? JSONArray ?: return emptyList()
        val kept = JSONArray()
        val at = mutableListOf<Int>()
        for (i in 0 until all.length()) {
            if (all.opt(i) is JSONObject) { kept.put(all.opt(i)); at += i } else leftOut(i)
        }
        root.put(key, kept)
        return at
    }

    /** One part's issues without its index: "lat: out of range or not finite; …". */
    private fun reasons(issues: List<ValidationIssue>): String = issues.joinToString("; ") { issue ->
        issue.path.substringAfter("].", "").let {
            if (it.isEmpty()) issue.reason else "$it: ${issue.reason}"
        }
    }

    private fun refuse(
        raw: ByteArray,
        sourceName: String?,
        bytes: Long,
        issues: List<ValidationIssue>,
    ): StoreResult.Err {
        val (kept, full) = keep(raw, sourceName, bytes, issues.map { "${it.path}: ${it.reason}" })
        return StoreResult.Err(StoreError.Invalid(issues, kept, full))
    }

    /**
     * Keeps refused bytes with a metadata sidecar. Gives the kept id, or null and whether the
     * store was full; when writing fails nothing is kept.
     */
    private fun keep(
        raw: ByteArray,
        sourceName: String?,
        bytes: Long,
        reasons: List<String>,
    ): Pair<String?, Boolean> {
        if (recoveryFull()) return null to true
        val id = PortableV1.newUuid()
        return try {
            val meta =
                JSONObject()
                    .put("source_name", sourceName ?: JSONObject.NULL)
                    .put("received_bytes", bytes)
                    .put("kept_at", Instant.now().toString())
                    .put("reasons", JSONArray(reasons))
            writeAtomically(sidecarPath(id), meta.toString(2).toByteArray())
            writeAtomically(keptPath(id), raw)
            id to false
        } catch (e: Exception) {
            runCatching { Files.deleteIfExists(sidecarPath(id)) }
            null to false
        }
    }

    /** True when the kept-files store holds its 50 files; false when it cannot be read. */
    fun recoveryFull(): Boolean = try {
        ids(keptDir, ".bin").size >= MAX_KEPT
    } catch (e: Exception) {
        false
    }

    /** Newest first; a file whose sidecar does not read is listed with its size only. */
    fun listRecovery(): StoreResult<List<RecoveryEntry>> = io {
        StoreResult.Ok(ids(keptDir, ".bin").map { id ->
            val meta =
                runCatching {
                    StrictJson.parseValue(String(Files.readAllBytes(sidecarPath(id)))) as JSONObject
                }.getOrDefault(JSONObject())
            val reasons = meta.optJSONArray("reasons")
            RecoveryEntry(
                id,
                meta.opt("source_name") as? String,
                meta.optLong("received_bytes", Files.size(keptPath(id))),
                meta.optString("kept_at"),
                List(reasons?.length() ?: 0) { reasons!!.optString(it) },
            )
        }.sortedByDescending { it.keptAt })
    }

    fun openRecovery(id: String): StoreResult<ByteArray> = readKept(id, ".bin")

    fun openRecoverySidecar(id: String): StoreResult<ByteArray> = readKept(id, ".meta.json")

    private fun readKept(id: String, suffix: String): StoreResult<ByteArray> {
        if (!PortableV1.isUuid(id)) return StoreResult.Err(StoreError.NotFound)
        return io { StoreResult.Ok(Files.readAllBytes(keptDir.resolve(id + suffix))) }
    }

    @Synchronized
    fun deleteRecovery(id: String): StoreResult<Unit> {
        if (!PortableV1.isUuid(id)) return StoreResult.Err(StoreError.NotFound)
        return io {
            Files.delete(keptPath(id))
            Files.deleteIfExists(sidecarPath(id))
            StoreResult.Ok(Unit)
        }
    }

    /** The canonical text of a valid document. */
    fun exportText(doc: PortableMap): StoreResult<String> {
        val issues = issuesOf(doc)
        return if (issues.isEmpty()) StoreResult.Ok(PortableJson.serialize(doc))
        else StoreResult.Err(StoreError.Invalid(issues))
    }

    /** A v1 document as it is; a v2 one demoted by [PortableV2.v2ToV1], refused where that refuses. */
    fun exportV1(doc: PortableMap, dropConnections: Boolean): StoreResult<String> {
        if (doc.schema == PortableV1.SCHEMA_ID) return exportText(doc)
        val v1 = PortableV2.v2ToV1(doc, dropConnections) ?: return StoreResult.Err(
            StoreError.Invalid(
                issuesOf(doc).ifEmpty {
                    listOf(ValidationIssue("connections", "v1 documents carry no connections"))
                },
            ),
        )
        return exportText(v1)
    }

    private companion object {
        const val MAX_KEPT = 50

        /** The `pins[i]` or `connections[i]` an issue belongs to. */
        val PART = Regex("^(pins|connections)\\[\\d+]")
    }
}
