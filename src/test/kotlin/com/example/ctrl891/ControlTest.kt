/*
 * Checks the /ctrl endpoints and the stream against one shared, connected program and radio, with
 * no test order. Each test therefore searches the messages from an index taken at its start, or
 * waits on a predicate, instead of expecting an empty history. Sent commands are compared exactly
 * through the list that receivedBy returns.
 */
package com.example.ctrl891

import com.example.ctrl891.model.CatCommandList
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest

/** The radio's values on the stream and the /ctrl commands, against the stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["serial.reconnect=true"])
class ControlTest : ProgramTest() {
    /**
     * This is the same list of codes a refresh must query.
     */
    val refreshed = CatCommandList.entries.filter { !it.skipRefresh }.map { it.code }

    @BeforeAll
    fun connected() {
        awaitStartup()
    }

    @Test
    fun repliesReachTheStreamAsValues() {
        // INFORMATION and INFORMATION2 carry the freq of VFO A and VFO B.
        assertEquals(14074000, message("INFORMATION")["freq"].asInt())
        assertEquals(7074000, message("INFORMATION2")["freq"].asInt())
        assertEquals(16, message("WIDTH")["valShort"].asInt())
        assertEquals(false, message("IPO")["enabled"].asBoolean())
        assertEquals("USB", message("BFO_SIDE_SSB")["value"].asText())
        assertEquals(200, message("EQ1_FREQ")["value"].asInt())
        assertEquals(-15, message("CONTOUR_LEVEL")["value"].asInt())
        assertEquals("0650", message("IDENTIFICATION")["value"].asText())
    }

    @Test
    fun aNewSubscriberGetsTheNewestOfEachThenEveryNewOne() {
        // A thread-safe list, because it is read here while the subscription adds to it.
        val late = CopyOnWriteArrayList<JsonNode>()
        subscribe(late)
        await { late.any { it["cmd"].asText() == "INFORMATION" } }
        val replayed = late.map { it["cmd"].asText() }
        // The replay holds only the newest message of each cmd, so no cmd repeats.
        assertEquals(replayed.distinct(), replayed)
        get("/ctrl/ping")
        // After the replay, a live message such as pong still arrives on the same subscription.
        await { late.any { it["cmd"].asText() == "pong" } }
    }

    @Test
    fun booleanCommands() {
        val from = messages.size
        val sent = radio.receivedBy({
            post("/ctrl/command-b", """{"cmd": "NARROW", "enabled": true}""")
            post("/ctrl/command-b", """{"cmd": "IPO", "enabled": true}""")
        }) { it.size >= 3 }
        // NARROW true goes out as NA01 and is queried back with NA0; IPO true goes out as PA00,
        // matching its inverted reading.
        assertEquals(listOf("NA01", "NA0", "PA00"), sent)
        assertTrue(message("NARROW", from)["enabled"].asBoolean())
    }

    @Test
    fun integerCommands() {
        val sent = radio.receivedBy({
            for ((cmd, value) in listOf("GAIN_AF" to 20, "CONTOUR_LEVEL" to -5, "EQ1_GAIN" to 5, "EQ1_FREQ" to 300)) {
                post("/ctrl/command-i", """{"cmd": "$cmd", "value": $value}""")
            }
        }) { it.size >= 7 }
        // Each set is followed by a query of its code; values are zero-padded, and signed ones get
        // a sign, so −5 becomes EX1202-05 and EQ1_FREQ 300 goes out as index 03.
        assertEquals(listOf("AG0020", "EX1202-05", "EX1202", "EX1502+05", "EX1502", "EX150103", "EX1501"), sent)
        message("EQ1_FREQ") { it["value"].asInt() == 300 }
    }

    @Test
    fun stringCommandsAndQueries() {
        val sent = radio.receivedBy({
            post("/ctrl/command-s", """{"cmd": "VOX_DELAY", "value": "500"}""")
            post("/ctrl/command-s", """{"cmd": "WIDTH", "value": "012"}""")
            post("/ctrl/command", """{"cmd": "MIC_GAIN"}""")
        }) { it.size >= 4 }
        // Strings go out as given, WIDTH is queried back with SH0, and /ctrl/command sends the
        // bare code MG.
        assertEquals(listOf("VD0500", "SH0012", "SH0", "MG"), sent)
        message("WIDTH") { it["valShort"].asInt() == 12 }
        message("MIC_GAIN") { it["value"].asInt() == 50 }
    }

    @Test
    fun menuCommands() {
        val sent = radio.receivedBy({
            for ((id, value) in listOf("1202" to -5, "1603" to 50, "1107" to 1, "9999" to 1)) {
                post("/ctrl/command-m", """{"cmd": "$id", "value": $value}""")
            }
        }) { it.size >= 6 }
        // 1603 with 50 becomes EX1603050; id 9999 has no entry, so nothing is sent for it.
        assertEquals(listOf("EX1202-05", "EX1202", "EX1603050", "EX1603", "EX11071", "EX1107"), sent)
        // Value 1 of menu 1107 reads back as LSB.
        message("BFO_SIDE_SSB") { it["value"].asText() == "LSB" }
    }

    @Test
    fun rawCommandsFrequencyAndMode() {
        val from = messages.size
        val sent = radio.receivedBy({
            get("/ctrl/send/FB003573000")
            get("/ctrl/freq/7074000")
            post("/ctrl/mode", """{"cmd": "MODE", "value": "3"}""")
        }) { it.size >= 3 }
        // The frequency is padded to nine digits after FA, and mode 3 goes out as MD03.
        assertEquals(listOf("FB003573000", "FA007074000", "MD03"), sent)
        message("INFORMATION2", from) { it["freq"].asInt() == 3573000 }
        message("INFORMATION", from) { it["freq"].asInt() == 7074000 }
        message("MODE", from) { it["value"].asText() == "3" }
        assertEquals("test", request("/ctrl/send", "").body())
    }

    @Test
    fun refreshQueriesEveryRefreshedCode() {
        for (path in listOf("/ctrl/refresh", "/ctrl/start-cat")) {
            val from = messages.size
            // Both paths must query every refreshed code and produce an AGC value.
            val sent = radio.receivedBy({ get(path) }) { it.size >= refreshed.size }
            assertTrue(sent.containsAll(refreshed), path)
            message("AGC", from)
        }
    }

    @Test
    fun refreshMenuQueriesEveryMenuItem() {
        val ids = CatCommandList.entries.map { it.code }.filter { it.matches(Regex("EX\\d{4}")) }
        val from = messages.size
        val sent = radio.receivedBy({ get("/ctrl/refresh-menu") }) { it.size >= ids.size }
        assertTrue(sent.containsAll(ids))
        // Progress must end with count equal to total, one step per menu item.
        message("CAT_MENU_LOAD_PROGRESS", from) { it["count"].asInt() == ids.size && it["total"].asInt() == ids.size }
    }

    @Test
    fun savedStateIsLoadedAfterARestart() {
        message("INFORMATION2")
        get("/ctrl/save-state")
        val saved = File("message-state.json").readText()
        assertTrue(saved.contains("INFORMATION2"))

        // The second program has no radio, so an INFORMATION2 with a frequency can only come from
        // the loaded file.
        val other = startProgram("--serial.port=/tmp/none")
        val port = other.environment.getProperty("local.server.port")!!.toInt()
        get("/ctrl/load-state", port)
        val replayed = CopyOnWriteArrayList<JsonNode>()
        subscribe(replayed, port)
        await { replayed.any { it["cmd"].asText() == "INFORMATION2" && it["freq"].asInt() > 0 } }
        other.close()
    }

    @Test
    fun startupBlinkEndsOnTheValueItHad() {
        // Menu 0203 alternates five times between 3 and 8 and then returns to 1.
        assertEquals(List(5) { listOf("EX02033", "EX02038") }.flatten() + "EX02031", radio.blinks())
    }

    @Test
    fun anUnknownCommandSendsNothing() {
        val before = radio.received().size
        for (path in listOf("/ctrl/command-b", "/ctrl/command-i", "/ctrl/command-s", "/ctrl/command")) {
            // The body has both enabled and value, so it fits every endpoint; each replies ok, yet
            // nothing reaches the radio within 500 ms.
            val body = """{"cmd": "NOPE", "enabled": true, "value": 1}"""
            assertEquals("ok", post(path, body)["value"].asText())
        }
        Thread.sleep(500)
        assertEquals(before, radio.received().size)
    }
}
