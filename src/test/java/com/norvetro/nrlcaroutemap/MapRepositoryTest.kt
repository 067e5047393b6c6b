/*
 * Exercises MapRepository directly on a temporary folder, with no screen involved. Each test
 * builds JSON text by hand with pin and mapText and passes it to create, save, import or export.
 * It then checks both the StoreResult returned and what is stored, listed or kept afterwards. ok
 * and err cast a result to the expected branch, so an unexpected branch fails with a cast error.
 * Refused imports go to a kept-files store with a metadata sidecar, and several tests follow that
 * store through listing, reading, deleting, filling up and storage failure.
 */
package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.LegacyMigrate.DroppedPin
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreError
import com.norvetro.nrlcaroutemap.core.MapFileStore.StoreResult
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortableJson
import com.norvetro.nrlcaroutemap.core.PortablePin
import com.norvetro.nrlcaroutemap.core.PortableV1
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class MapRepositoryTest {
    /**
     * A fresh folder for each test, removed after it.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lazy because tmp.root is only usable once the rule has run, which is after the class is
     * built.
     */
    private val mapsDir by lazy { File(tmp.root, "maps") }
    /**
     * The tests treat a maps-kept folder beside mapsDir as the kept-files store.
     */
    private val repo by lazy { MapRepository(mapsDir) }

    /**
     * Fixed UUIDs, so expected ids and connection links can be written out in the JSON text.
     */
    private val map = "0b0e0000-0000-4000-8000-000000000001"
    private val p1 = "0b0e0000-0000-4000-8000-000000000002"
    private val p2 = "0b0e0000-0000-4000-8000-000000000003"
    private val p3 = "0b0e0000-0000-4000-8000-000000000004"
    private val c1 = "0b0e0000-0000-4000-8000-000000000005"

    /**
     * lng is always 7.0; only lat varies, and 95 makes a pin invalid.
     */
    private fun pin(id: String, kind: String, lat: Double = 45.0) =
        """{"id":"$id","kind":"$kind","lat":$lat,"lng":7.0}"""

    /**
     * Without connections the text is v1 and closes after pins; with them it is v2 and adds a
     * connections array before closing. For example, mapText(emptyList()) gives a v1 map with
     * "pins":[].
     */
    private fun mapText(pins: List<String>, connections: String? = null, name: String = "Route") =
        """{"schema":"nrlca-map/${if (connections == null) "v1" else "v2"}","id":"$map","name":"$name",""" +
            """"updated_at":"2026-01-02T03:04:05Z","pins":[${pins.joinToString(",")}]""" +
            (connections?.let { ""","connections":[$it]}""" } ?: "}")

    /**
     * One connection joins mailbox p1, park point p2 and front door p3.
     */
    private val routeV2 = mapText(
        listOf(pin(p1, "mailbox"), pin(p2, "park-point"), pin(p3, "front-door")),
        """{"id":"$c1","mailbox":"$p1","park":"$p2","front":"$p3"}""",
    )

    private fun <T> ok(r: StoreResult<T>): T = (r as StoreResult.Ok).value
    private fun err(r: StoreResult<*>): StoreError = (r as StoreResult.Err).error
    private fun names() = ok(repo.list()).map { it.name }
    /**
     * The declared size is the character count, which equals the byte count because the text is
     * ASCII.
     */
    private fun importText(text: String) = repo.importTextWithReport(text, text.length.toLong())

    @Test
    fun createdMapsAreListedByNameIgnoringCase() {
        ok(repo.create("beta"))
        // Spaces around the name are trimmed.
        ok(repo.create("  Alpha "))
        assertEquals(listOf("Alpha", "beta"), names())
    }

    @Test
    fun savedMapReopensAndAnInvalidEditIsRefused() {
        val doc = ok(repo.create("Route"))
        val edited = doc.copy(pins = listOf(PortablePin(p1, PinKind.MAILBOX, 45.0, 7.0, "Box 1")))
        ok(repo.save(edited))
        assertEquals(edited.pins, ok(repo.open(doc.id)).pins)
        assertEquals(1, ok(repo.list()).single().pinCount)
        // Written through a temp file and a move: only the map file is left.
        assertEquals(listOf("${doc.id}.json"), mapsDir.list()!!.toList())

        // A lat of 95 is past 90, so the save is refused and the issue names the field path.
        val bad = err(repo.save(edited.copy(pins = listOf(edited.pins[0].copy(lat = 95.0)))))
        assertEquals(listOf("pins[0].lat"), (bad as StoreError.Invalid).issues.map { it.path })
        // The refused save left the stored pins as they were.
        assertEquals(edited.pins, ok(repo.open(doc.id)).pins)
    }

    @Test
    fun renameRefusesANameTakenIgnoringCase() {
        val alpha = ok(repo.create("Alpha"))
        ok(repo.create("Beta"))
        // The error carries the name as asked, not the existing spelling.
        assertEquals(StoreError.NameTaken("BETA"), err(repo.rename(alpha.id, "BETA")))
        // Rename trims spaces too.
        assertEquals("Gamma", ok(repo.rename(alpha.id, " Gamma ")).name)
        assertEquals(listOf("Beta", "Gamma"), names())
    }

    @Test
    fun deletedMapIsGone() {
        val doc = ok(repo.create("Alpha"))
        ok(repo.delete(doc.id))
        assertTrue(names().isEmpty())
        // A second delete finds nothing.
        assertEquals(StoreError.NotFound, err(repo.delete(doc.id)))
        assertEquals(StoreError.NotFound, err(repo.open(doc.id)))
        // A path-like id also gets NotFound.
        assertEquals(StoreError.NotFound, err(repo.open("../maps-editor-state")))
    }

    @Test
    fun v2FileImportsWithItsConnections() {
        val report = ok(repo.importBytesWithReport(routeV2.toByteArray(), "route.json"))
        assertTrue(report.dropped.isEmpty())
        assertEquals(1, report.doc.connections.size)
        assertEquals(report.doc.connections, ok(repo.open(map)).connections)
    }

    @Test
    fun damagedPinIsLeftOutAndReportedAtItsIndex() {
        // Index 1 is a bare number and index 2 has lat 95; both are dropped, and p1 and p3 are
        // kept.
        val report = ok(importText(mapText(listOf(pin(p1, "mailbox"), "7", pin(p2, "mailbox", 95.0), pin(p3, "park-point")))))
        assertEquals(
            listOf(DroppedPin(1, "not an object"), DroppedPin(2, "lat: out of range or not finite")),
            report.dropped,
        )
        // Dropped entries are reported at their original indices, while the pins that remain keep
        // their order.
        assertEquals(listOf(p1, p3), ok(repo.open(map)).pins.map { it.id })
    }

    @Test
    fun connectionToALeftOutPinIsLeftOutToo() {
        // replaceFirst changes only the first pin, the mailbox p1, to lat 95.
        val report = ok(importText(routeV2.replaceFirst(""""lat":45.0,"lng":7.0}""", """"lat":95,"lng":7.0}""")))
        // The pin is dropped at pin index 0; the connection is dropped at connection index 0
        // because it names that missing mailbox.
        assertEquals(
            listOf(DroppedPin(0, "lat: out of range or not finite"), DroppedPin(0, "connection: mailbox: no such pin")),
            report.dropped,
        )
        assertEquals(2, report.doc.pins.size)
        assertTrue(ok(repo.open(map)).connections.isEmpty())
    }

    @Test
    fun legacyFileIsMigrated() {
        // Points with no schema are migrated; the second point has a non-number lat.
        val report = ok(importText("""{"id":"old-7","name":"Old route","points":[{"lat":45,"lng":7},{"lat":"north","lng":7}]}"""))
        assertEquals(listOf(DroppedPin(1, "pin coordinates out of range")), report.dropped)
        assertEquals(listOf("Old route"), names())
        // Only the valid point becomes a pin.
        assertEquals(1, ok(repo.open(report.doc.id)).pins.size)
    }

    @Test
    fun importNeverOverwritesASavedMap() {
        val text = mapText(listOf(pin(p1, "mailbox")))
        val first = ok(importText(text)).doc
        ok(repo.rename(first.id, "Renamed"))
        // The id is already used, so the second import gets a new one; the name Route is free
        // again after the rename.
        val second = ok(importText(text)).doc
        assertEquals(map, first.id)
        assertNotEquals(map, second.id)
        assertEquals(listOf("Renamed", "Route"), names())
        // The third import clashes on the name Route and is refused.
        assertEquals(StoreError.NameTaken("Route"), err(importText(text)))
    }

    @Test
    fun refusedImportIsKeptWithItsSidecarUntilDeleted() {
        // Everything is valid except updated_at.
        val raw = mapText(emptyList()).replace("2026-01-02T03:04:05Z", "yesterday").toByteArray()
        val error = err(repo.importBytes(raw, "bad.json")) as StoreError.Invalid
        assertEquals(listOf("updated_at"), error.issues.map { it.path })
        // The user message says where the bytes went.
        assertTrue(repo.userMessage(error).endsWith("The received bytes were kept for download below."))
        val kept = ok(repo.listRecovery()).single()
        assertEquals(error.recoveryId, kept.id)
        assertEquals("bad.json", kept.sourceName)
        assertEquals(raw.size.toLong(), kept.bytes)
        // Reasons are stored as "path: reason".
        assertEquals(listOf("updated_at: ${error.issues[0].reason}"), kept.reasons)
        assertArrayEquals(raw, ok(repo.openRecovery(kept.id)))
        // The sidecar is JSON that records the source file name.
        assertEquals("bad.json", JSONObject(String(ok(repo.openRecoverySidecar(kept.id)))).getString("source_name"))
        ok(repo.deleteRecovery(kept.id))
        assertTrue(ok(repo.listRecovery()).isEmpty())
        // A refused import adds no map.
        assertTrue(names().isEmpty())
    }

    @Test
    fun refusalsNameTheirCause() {
        // These bytes are not valid UTF-8, and the refusal names that as its single issue.
        val notUtf8 = err(repo.importBytes(byteArrayOf(0x5b, 0xC3.toByte(), 0x28, 0x5d))) as StoreError.Invalid
        assertEquals("not UTF-8 text", notUtf8.issues.single().reason)
        assertEquals("not an object", (err(importText("[]")) as StoreError.Invalid).issues.single().reason)
        // An object with points but no name.
        assertEquals("missing name", (err(importText("""{"id":"x","points":[]}""")) as StoreError.Invalid).issues.single().reason)
    }

    @Test
    fun oversizedImportIsKept() {
        // The declared size, one past the limit, decides the outcome, though only 16 bytes are
        // passed.
        val size = PortableV1.MAX_IMPORT_BYTES + 1L
        val error = err(repo.importBytes(ByteArray(16), "big.json", size)) as StoreError.Oversized
        assertEquals(size, error.bytes)
        // The kept entry records the declared size, not the array length.
        assertEquals(size, ok(repo.listRecovery()).single { it.id == error.recoveryId }.bytes)
    }

    @Test
    fun fullKeptStoreKeepsNothingMore() {
        // Each of the first 50 refusals is kept and gets a recovery id.
        repeat(50) { assertTrue((err(importText("[]")) as StoreError.Invalid).recoveryId != null) }
        assertTrue(repo.recoveryFull())
        val error = err(importText("[]")) as StoreError.Invalid
        // The 51st is not kept; recoveryFull tells this case apart from a storage failure.
        assertNull(error.recoveryId)
        assertTrue(error.recoveryFull)
        assertTrue(repo.userMessage(error).contains("The kept-files store is full (50)"))
        assertEquals(50, ok(repo.listRecovery()).size)
    }

    @Test
    fun storageFailuresAreReturnedNotThrown() {
        // Plain files where both folders belong make every disk step fail.
        mapsDir.writeText("a file where the directory belongs")
        File(tmp.root, "maps-kept").writeText("likewise")
        // Failures come back as Io results rather than as exceptions.
        assertTrue(err(repo.list()) is StoreError.Io)
        assertTrue(err(repo.create("Alpha")) is StoreError.Io)
        val error = err(importText("[]")) as StoreError.Invalid
        assertNull(error.recoveryId)
        // The store is unavailable rather than full, and the message says so.
        assertFalse(error.recoveryFull)
        assertTrue(repo.userMessage(error).endsWith("could not be kept (storage unavailable); your file on your device is unchanged."))
    }

    @Test
    fun listLeavesOutDamagedFilesWhichAuditReports() {
        ok(repo.create("Good"))
        // One file is named by the map id and holds an invalid pin; another holds text that is not
        // JSON at all.
        File(mapsDir, "$map.json").writeText(mapText(listOf(pin(p1, "mailbox", 95.0)), name = "Broken"))
        File(mapsDir, "$p2.json").writeText("{")
        // list shows only valid maps.
        assertEquals(listOf("Good"), names())
        val audit = ok(repo.audit())
        // audit reports all three files; the unparsable one has an empty name and sorts first.
        assertEquals(listOf("", "Broken", "Good"), audit.map { it.name })
        assertEquals(listOf("pins[0].lat"), audit[1].issues.map { it.path })
        // open reports the same issues that audit found.
        assertEquals(StoreError.Invalid(audit[1].issues), err(repo.open(map)))
    }

    @Test
    fun exportGivesCanonicalV2AndDemotesToV1() {
        val v2 = PortableJson.parse(routeV2).doc!!
        // exportText gives the canonical v2 serialization.
        assertEquals(PortableJson.serialize(v2), ok(repo.exportText(v2)))
        // A v1 export would lose the connection, so it is refused unless dropConnections is set.
        assertTrue(err(repo.exportV1(v2)) is StoreError.Invalid)
        val v1 = ok(repo.exportV1(v2, dropConnections = true))
        // Demotion only changes the schema and empties the connections.
        assertEquals(PortableJson.serialize(v2.copy(schema = "nrlca-map/v1", connections = emptyList())), v1)
        assertTrue(PortableJson.parse(v1).ok)
        val plain = ok(repo.create("Plain"))
        // For a map without connections, the v1 and v2 exports give the same text.
        assertEquals(ok(repo.exportText(plain)), ok(repo.exportV1(plain)))
        // Export validates the document as well.
        assertTrue(err(repo.exportText(plain.copy(name = ""))) is StoreError.Invalid)
    }
}
