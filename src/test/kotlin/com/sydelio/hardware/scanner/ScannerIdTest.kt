/*
 * Checks the JSON form of ScannerId. A mixed list encodes each entry with a type tag of escl or
 * wia and decodes back equal. An escl object saved without certificatePin still decodes. The
 * mayUse cases show which URLs an escl scanner may be reached on.
 */
package com.sydelio.hardware.scanner

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

class ScannerIdTest {
    @Test
    fun `a list of scanner ids round-trips under the escl and wia tags`() {
        val ids: List<ScannerId> = listOf(
            EsclScannerId("uuid-1", "Office", "https://scanner.local/eSCL", "sha256/pin"),
            WiaScannerId("wia-device-1", "Flatbed"),
        )
        val json = Json.encodeToString(ids)
        assertTrue("\"type\":\"escl\"" in json && "\"type\":\"wia\"" in json, json)
        assertEquals(ids, Json.decodeFromString<List<ScannerId>>(json))
    }

    @Test
    fun `an escl id saved without certificatePin decodes`() {
        val saved = """{"type":"escl","uuid":null,"name":"Office","baseUrl":"http://scanner.local/eSCL"}"""
        assertEquals(EsclScannerId(null, "Office", "http://scanner.local/eSCL"), Json.decodeFromString<ScannerId>(saved))
    }

    @Test
    fun `mayUse allows https, and plain urls only for an unpinned scanner not reached over https`() {
        val plain = EsclScannerId(null, "Office", "http://scanner.local/eSCL")
        assertTrue(plain.mayUse("https://scanner.local/eSCL/ScannerStatus"))
        assertTrue(plain.mayUse("http://scanner.local/eSCL/ScannerStatus"))
        // Setting a pin is enough to refuse the plain http URL, even though the base URL itself is
        // http.
        assertFalse(plain.copy(certificatePin = "sha256/pin").mayUse("http://scanner.local/eSCL/ScannerStatus"))
        // With an https base URL, a plain http URL is refused although no pin is set.
        assertFalse(plain.copy(baseUrl = "https://scanner.local/eSCL").mayUse("http://scanner.local/eSCL/ScannerStatus"))
    }
}
