/*
 * Runs the whole application on a random port against the radio process from ProgramTest, and
 * checks that the serial link opens only when /admin/serial-connect is posted. The tests run in
 * @Order sequence and share the companion's radio field. Test 1 swaps in a radio that answers
 * another ID and stops it, test 2 starts a fresh one at the same path and connects, and test 3
 * changes settings last.
 */
package com.example.ctrl891

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.boot.test.context.SpringBootTest

/** The serial link with reconnect off: it opens on request. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ManualConnectionTest : ProgramTest() {
    @Test
    @Order(1)
    fun refusesARadioThatAnswersAnotherId() {
        // After two seconds the radio has logged nothing, which shows the program did not open the
        // port on its own.
        Thread.sleep(2000)
        assertEquals(listOf<String>(), radio.received())
        radio.stop()
        // Same path, but the extra arguments make the process answer ID with 0670.
        radio = Radio(radio.path, "--id", "0670")
        post("/admin/serial-connect")
        message("CAT_STATE") { !it["connected"].asBoolean() }
        // The identity check fails after the single ID command, and the link is reported down both
        // on the stream and by state-info.
        assertEquals(listOf("ID"), radio.received())
        assertFalse(get("/admin/state-info")["connected"].asBoolean())
        // Stopping frees the path so the next test can start a new radio on it.
        radio.stop()
    }

    @Test
    @Order(2)
    fun connectsOnRequest() {
        radio = Radio(radio.path)
        post("/admin/serial-connect")
        awaitConnected()
        message("CAT_STATE") { it["identified"].asBoolean() }
        // containsAll checks that these four commands arrived, not their order or that nothing
        // else was sent.
        await { radio.received().containsAll(listOf("ID", "AI1", "IF", "EX0203")) }
    }

    @Test
    @Order(3)
    fun listsPortsAndChangesSettings() {
        val ports = get("/admin/serial-list")
        // Each listed port must start with /dev/, and the next line requires at least one.
        assertTrue(ports.all { it["portName"].asText().startsWith("/dev/") }, "$ports")
        assertTrue(ports.size() > 0)
        // This runs last in the class, so switching reconnect on and changing the port cannot
        // affect the other tests.
        post("/admin/settings", """{"portName": "/dev/ttyUSB1", "reconnect": true}""")
        val state = get("/admin/state-info")
        assertEquals("/dev/ttyUSB1", state["portName"].asText())
        assertTrue(state["reconnect"].asBoolean())
    }
}
