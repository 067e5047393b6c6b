/*
 * Exercises the map core's plain-Kotlin rules under JUnit: parsing and serializing portable map
 * JSON, validation of pins and connections, v1-to-v2 conversion, legacy import, date and length
 * caps, mailbox proximity warnings, connection legs and the connect-tap session. The shared
 * fixtures are fixed UUID strings and a valid v2 document of one mailbox, one park point and one
 * front door. Tests build variants with copy, so the fixtures stay unchanged between tests. Issues
 * are compared as exact ordered lists of "path: reason" text, so reordering the validator's checks
 * changes these expectations.
 */
package com.norvetro.nrlcaroutemap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** org.json is android-all's real one, so these run under plain JUnit. */
class CoreRulesTest {
    private val m = "0b0e0000-0000-4000-8000-000000000001"
    private val p1 = "0b0e0000-0000-4000-8000-000000000002"
    private val p2 = "0b0e0000-0000-4000-8000-000000000003"
    private val p3 = "0b0e0000-0000-4000-8000-000000000004"
    private val c1 = "0b0e0000-0000-4000-8000-000000000005"
    /**
     * Shaped like the other ids but used by no pin, so any reference to it must report a missing
     * pin.
     */
    private val gone = "0b0e0000-0000-4000-8000-000000000009"

    /**
     * The three pins sit 0.001° of latitude apart, about 111 m, and only the mailbox has a label.
     */
    private val mailbox = PortablePin(p1, PinKind.MAILBOX, 45.0, 7.0, "A")
    private val park = PortablePin(p2, PinKind.PARK_POINT, 45.001, 7.0)
    private val door = PortablePin(p3, PinKind.FRONT_DOOR, 45.002, 7.0)
    private val v2 = PortableMap("nrlca-map/v2", m, "Route", "2026-01-02T03:04:05Z", pins = listOf(mailbox, park, door))

    /**
     * Renders an issue in the form the expected lists use.
     */
    private fun ValidationIssue.text() = "$path: $reason"

    @Test
    fun parseReportsEveryIssueAndChecksSlotsByTheRawKind() {
        // One fault per field: 2023 is no leap year, zoom 12.5 is fractional, the second pin id is
        // p1 upper-cased, and the connection's mailbox slot points at a pin whose raw kind is
        // gate.
        val text = """{"schema":"nrlca-map/v2","id":"$m","name":"R","updated_at":"2023-02-29T00:00:00Z","extra":1,
            "view":{"lat":1,"lng":2,"zoom":12.5},
            "pins":[{"id":"$p1","kind":"gate","lat":1,"lng":2},{"id":"${p1.uppercase()}","kind":"park-point","lat":1,"lng":2,"x":1}],
            "connections":[{"id":"$c1","mailbox":"$p1","park":"$gone","front":"nope"}]}"""
        val r = PortableJson.parse(text)
        // Per-item shape issues come in document order, including the mailbox slot's kind check,
        // and the duplicate-id and missing-pin checks follow after them. The upper-cased id
        // counting as a duplicate shows that ids are compared case-insensitively.
        assertEquals(
            listOf(
                "extra: unknown field",
                "updated_at: not an RFC 3339 date-time (e.g. 2026-10-10T10:00:00Z)",
                "view.zoom: not an integer 0-19",
                "pins[0].kind: unknown pin kind",
                "pins[1].x: unknown field",
                "connections[0].front: not a UUID",
                "connections[0].mailbox: pin is a gate, not a mailbox",
                "pins[1].id: duplicate pin id",
                "connections[0].park: no such pin",
            ),
            r.issues.map { it.text() },
        )
        assertFalse(r.ok)
        // A document with issues is still returned, keeping each pin id as it was written.
        assertEquals(listOf(p1, p1.uppercase()), r.doc!!.pins.map { it.id })
    }

    @Test
    fun textThatIsNotStrictJsonIsOneIssue() {
        // A byte-order mark has its own reason, without the "not JSON:" prefix.
        assertEquals("leading byte-order mark: not JSON", PortableJson.parse("\uFEFF{}").issues.single().reason)
        val deep = "[".repeat(102) + "]".repeat(102)
        for ((text, why) in listOf(
            """{"a":1,}""" to "trailing comma", "01" to "leading zero", "{} x" to "unexpected trailing",
            "\"a\tb\"" to "unescaped control character", deep to "too deeply nested", """"\x"""" to "bad escape",
        )) {
            // single() fails unless each bad text yields exactly one issue.
            val issue = PortableJson.parse(text).issues.single()
            assertTrue(issue.reason, issue.reason.startsWith("not JSON: $why"))
        }
    }

    @Test
    fun serializeEscapesLoneSurrogatesAndReadsBackTheSameDocument() {
        // The label holds a valid surrogate pair followed by a lone high surrogate, and the note
        // holds a lone low surrogate.
        val doc = v2.copy(
            view = PortableView(45.5, -7.0, 12),
            pins = listOf(mailbox.copy(label = "a😀b\uD800", note = "x\uDC00"), park.copy(label = ""), door.copy(label = "")),
            connections = listOf(PortableConnection(c1, p1, p2, p3, "12")),
        )
        val text = PortableJson.serialize(doc)
        assertTrue(text.contains("a😀b\\ud800") && text.contains("x\\udc00"))
        // The empty labels read back as "" because the documents compare equal.
        assertEquals(ParseResult(doc, emptyList()), PortableJson.parse(text))
        // An escaped surrogate pair reads as the one character.
        assertEquals(doc, PortableJson.parse(text.replace("😀", "\\ud83d\\ude00")).doc)
    }

    @Test
    fun connectionsAreCheckedAgainstThePins() {
        val ok = PortableConnection(c1, p1, p2, p3)
        // The second connection repeats the first with an upper-cased id and mailbox. The third
        // reuses the map id as its id without complaint, swaps a mailbox into the park slot, names
        // a missing front door and has a 41-digit box number.
        val doc = v2.copy(
            connections = listOf(
                ok,
                ok.copy(id = c1.uppercase(), mailbox = p1.uppercase()),
                PortableConnection(m, p1, p1, gone, "9".repeat(41)),
            ),
        )
        assertEquals(
            listOf(
                "connections[1].id: duplicate connection id",
                "connections[1]: duplicate connection",
                "connections[2].park: pin is a mailbox, not a park-point",
                "connections[2].front: no such pin",
                "connections[2].box_number: not a string within 40 characters",
            ),
            doc.validate().map { it.text() },
        )
        val v1 = v2.copy(schema = "nrlca-map/v1")
        // With no connections, only the schema changes.
        assertEquals(v2, PortableV2.v1ToV2(v1))
        assertEquals(
            listOf("connections: v1 documents carry no connections"),
            v1.copy(connections = listOf(ok)).validate().map { it.text() },
        )
        // A v1 document carrying connections cannot be converted and gives null.
        assertNull(PortableV2.v1ToV2(v1.copy(connections = listOf(ok))))
    }

    @Test
    fun datesAndCapsFollowTheirRules() {
        // 2000 is a leap year because it divides by 400, while 1900 is not because it divides by
        // 100.
        assertTrue(PortableV1.isRfc3339DateTime("2000-02-29T00:00:00Z"))
        // Fractional seconds and a numeric offset are accepted.
        assertTrue(PortableV1.isRfc3339DateTime("2024-12-31T23:59:59.5+05:30"))
        assertFalse(PortableV1.isRfc3339DateTime("1900-02-29T00:00:00Z"))
        assertFalse(PortableV1.isRfc3339DateTime("2026-04-31T00:00:00Z"))
        // Seconds are required.
        assertFalse(PortableV1.isRfc3339DateTime("2026-01-02T03:04Z"))
        // A cut that would split a surrogate pair drops the whole pair.
        assertEquals("x".repeat(139), PortableV1.sanitizeLabel("x".repeat(139) + "😀"))
        assertEquals(40, PortableV1.sanitizeBoxNumber("9".repeat(50)).length)
    }

    @Test
    fun legacyPointsAreMigratedOrTheFileRefused() {
        // Every field is off: the id is not a UUID, the name has 90 characters, the date does not
        // parse, lat is a string, the kind is gate, the label is a number and the note is empty.
        val r = LegacyMigrate.migrate(
            """{"id":"old","name":"${"n".repeat(90)}","updatedAt":"yesterday",
            "points":[{"lat":"45","lng":7,"kind":"gate","label":5,"note":""}]}""",
        )
        val doc = r.doc!!
        assertTrue(PortableV1.isUuid(doc.id))
        assertEquals(80, doc.name.length)
        assertTrue(PortableV1.isRfc3339DateTime(doc.updatedAt))
        // The gate becomes a mailbox, and the numeric label becomes the text "5".
        assertEquals(listOf(PinKind.MAILBOX to "5"), doc.pins.map { it.kind to it.label })
        assertNull(doc.pins.single().note)
        assertTrue(doc.isValid)

        // A point that is not an object is dropped with its index; with no pin left, the file is
        // refused.
        val none = LegacyMigrate.migrate("""{"id":"x","name":"n","points":[7]}""")
        assertEquals(LegacyMigrate.Result(null, "zero loadable pins", listOf(LegacyMigrate.DroppedPin(0, "pin not an object"))), none)
        val many = (1..501).joinToString(",", "[", "]") { """{"lat":1,"lng":1}""" }
        assertEquals("pins missing or over cap", LegacyMigrate.migrate("""{"id":"x","name":"n","points":$many}""").reason)
    }

    @Test
    fun onlyMailboxesCloserThanFiveFeetAreWarned() {
        // Degrees of latitude per metre on the haversine sphere.
        val perM = 180 / (Math.PI * MailboxProximity.EARTH_R_M)
        // The park point shares the first mailbox's spot but is no mailbox. The mailbox 1.524 m
        // north (exactly five feet) is not warned, while the one 1.5 m south is.
        val pins = listOf(
            mailbox,
            park.copy(lat = 45.0),
            mailbox.copy(id = p3, lat = 45.0 + 1.524 * perM, label = null),
            mailbox.copy(id = c1, lat = 45.0 - 1.5 * perM, label = null),
        )
        val w = MailboxProximity.warnings(pins).single()
        assertEquals(p1 to c1, w.firstId to w.secondId)
        // Unlabelled mailboxes are numbered among the mailboxes only.
        assertTrue(w.text, w.text.startsWith("Mailbox “A” and Mailbox 3 are about "))
        // 100 m / 0.3048 = 328.08 ft, which is shown as 328.
        assertEquals("328 ft", MailboxProximity.formatDistance(100.0))
        assertTrue(MailboxProximity.formatDistance(500.0).endsWith(" mi"))
    }

    @Test
    fun legsCrossTheAntimeridianTheShortWay() {
        // From 179 to -179 is 2° east, not 358° west.
        assertEquals(2.0, ConnectionLegs.unwrappedDeltaLng(179.0, -179.0), 1e-9)
        val pins = listOf(mailbox.copy(lng = 179.999), park.copy(lat = 45.0, lng = -179.999), door)
        // At 45° latitude, 0.002° of longitude ≈ 0.002 × 111 320 × cos 45° ≈ 157 m. The mailbox is
        // found from its upper-cased id, and the leg keeps that spelling.
        val legs = ConnectionLegs.triple(PortableConnection(c1, p1.uppercase(), p2, p3), pins)!!
        assertEquals(157.0, legs.driveToPark.meters, 1.0)
        assertEquals(p1.uppercase(), legs.driveToPark.fromId)
        assertNull(ConnectionLegs.triple(PortableConnection(c1, p1, p2, gone), pins))
    }

    @Test
    fun connectSessionKeepsItsStepThroughWrongTapsAndPinChanges() {
        val s = ConnectSession(listOf(mailbox, park, door))
        // The upper-cased id matches the mailbox, so the session advances to PARK.
        assertEquals(ConnectSession.Tap.Advanced(ConnectSession.Step.PARK), s.tap(p1.uppercase()))
        assertEquals(ConnectSession.Tap.Duplicate, s.tap(p1))
        // A wrong kind is rejected with the current step and the pin's kind, and the step is kept.
        assertEquals(ConnectSession.Tap.Rejected(ConnectSession.Step.PARK, PinKind.FRONT_DOOR), s.tap(p3))
        assertEquals(ConnectSession.Tap.Unknown, s.tap(gone))
        assertEquals(ConnectSession.Tap.Advanced(ConnectSession.Step.FRONT), s.tap(p2))
        // The chosen ids are the pins' own spelling, not the tapped one.
        assertEquals(listOf(p1, p2), s.chosenIds())
        // A mailbox re-typed away drops the park chosen after it.
        s.syncPins(listOf(mailbox.copy(kind = PinKind.FRONT_DOOR), park, door))
        // Re-typing the mailbox clears both picks and returns to the first step.
        assertEquals(ConnectSession.Step.MAILBOX, s.step)
        assertFalse(s.isActive)
    }
}
