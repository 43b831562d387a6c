/*
 * Exercises the serial link's life cycle with reconnect on. The program connects by itself,
 * identifies the radio and sends its first queries. It is then cut off twice, by an explicit
 * disconnect and by a stopped radio, and must reconnect by itself each time. Order keeps the
 * first-connection checks ahead of the cuts.
 */
package com.example.ctrl891

import com.example.ctrl891.model.CatCommandList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.boot.test.context.SpringBootTest

/** The serial link with reconnect on. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["serial.reconnect=true"])
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConnectionTest : ProgramTest() {
    @Test
    @Order(1)
    fun connectsByItselfAndIdentifiesTheRadio() {
        awaitConnected()
        message("CAT_STATE") { it["connected"].asBoolean() && it["identified"].asBoolean() }
        message("CAT_GENERIC_MESSAGE") { it["text"].asText() == "connected to 891" }
        // Every entry not marked skipRefresh is queried after connecting, along with ID, AI1 and
        // EX0203.
        val refreshed = CatCommandList.entries.filter { !it.skipRefresh }.map { it.code }
        await { radio.received().containsAll(listOf("ID", "AI1", "EX0203") + refreshed) }
        // ID and AI1 must be the first two commands sent.
        assertEquals(listOf("ID", "AI1"), radio.received().take(2))
        val state = get("/admin/state-info")
        assertEquals(radio.path, state["portName"].asText())
        assertTrue(state["reconnect"].asBoolean())
        // The @Value default is 0, so "1" has to come from the test configuration.
        assertEquals("1", state["buildNr"].asText())
    }

    @Test
    @Order(2)
    fun disconnectAndAStoppedRadioEndTheLinkUntilItIsBack() {
        awaitConnected()
        val from = messages.size
        // After an explicit disconnect, reconnect is still on, so awaitConnected succeeds again.
        post("/admin/serial-disconnect")
        message("CAT_STATE", from) { !it["connected"].asBoolean() }
        assertEquals(false, get("/admin/state-info")["connected"].asBoolean())
        awaitConnected()

        // The count is taken before the stop, so only messages after it are searched.
        val stopped = messages.size
        radio.stop()
        message("CAT_STATE", stopped) { !it["connected"].asBoolean() }
        await { !get("/admin/state-info")["connected"].asBoolean() }
        radio = Radio(radio.path)
        awaitConnected()
        message("CAT_STATE", stopped) { it["connected"].asBoolean() }
    }
}
