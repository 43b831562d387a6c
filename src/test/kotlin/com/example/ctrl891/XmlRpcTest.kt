/*
 * Drives the XML-RPC endpoint /RPC2 with hand-built methodCall bodies. Each answer is reduced to
 * its text content, and where a call should reach the radio, the commands the radio process logged
 * are compared. The Order 1 test runs while the link is down, then connects and waits for startup.
 * The Order 2 tests share that connected program and radio, and these annotations set no order
 * among them.
 */
package com.example.ctrl891

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.boot.test.context.SpringBootTest

/** /RPC2, as logging and digital-mode programs call it. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class XmlRpcTest : ProgramTest() {
    /**
     * Puts param inside the value element as given, so a typed parameter needs its own tags; an
     * empty param sends an empty value.
     */
    fun call(method: String, param: String = "") = request(
        "/RPC2", """<?xml version="1.0"?><methodCall><methodName>$method</methodName>
            <params><param><value>$param</value></param></params></methodCall>""", "text/xml"
    )

    /** The answer's text without its tags. */
    fun rpc(method: String, param: String = "") = call(method, param).body().replace(Regex("<[^>]*>"), " ").trim().replace(Regex("\\s+"), " ")

    @Test
    @Order(1)
    fun answersNoneBeforeTheRadioReports() {
        // Before the radio reports anything, the VFO getters answer with empty text, and width and
        // mode answer NONE.
        assertEquals("", rpc("rig.get_vfoA"))
        assertEquals("", rpc("rig.get_vfoB"))
        assertEquals("NONE", rpc("rig.get_bw"))
        assertEquals("NONE", rpc("rig.get_mode"))
        post("/admin/serial-connect")
        awaitStartup()
        // A nonempty VFO B shows the program has read state back from the radio.
        await { rpc("rig.get_vfoB") != "" }
    }

    @Test
    @Order(2)
    fun setsAndReportsTheVfos() {
        // With the default until, receivedBy returns as soon as the three calls finish, so all
        // three commands must already be logged.
        val sent = radio.receivedBy({
            rpc("rig.set_vfoA", "<double>7074000.0</double>")
            rpc("rig.set_vfo", "<double>3573000</double>")
            rpc("rig.set_vfoB", "<double>10136000</double>")
        })
        // Frequencies go out padded to nine digits: 7074000.0 becomes FA007074000. rig.set_vfo
        // also sends FA, so it sets VFO A.
        assertEquals(listOf("FA007074000", "FA003573000", "FB010136000"), sent)
        // Answers are polled until they match, since the program's state follows the radio's
        // replies and does not change at the moment the call returns.
        await { rpc("rig.get_vfoA") == "3573000" && rpc("rig.get_vfo") == "3573000" && rpc("rig.get_vfoB") == "10136000" }
    }

    @Test
    @Order(2)
    fun setsAndReportsModes() {
        // Each triple holds the setter, the mode and the exact commands expected; AM sends only
        // MD05, so the list length varies.
        for ((set, mode, sent) in listOf(
            Triple("rig.set_mode", "CW-L", listOf("MD03", "EX07071", "EX0707")),
            Triple("rig.set_modeA", "USB", listOf("MD01", "EX11070", "EX1107")),
            Triple("rig.set_modeB", "DATA-U", listOf("MD08", "EX08120", "EX0812")),
            Triple("rig.set_mode", "AM", listOf("MD05"))
        )) {
            // The until waits for at least as many commands as expected; the equality check then
            // also rejects any extra or reordered one.
            assertEquals(sent, radio.receivedBy({ rpc(set, mode) }) { it.size >= sent.size })
            // Whichever setter was used, get_mode, get_modeA and get_modeB must all report the
            // same mode.
            await { rpc("rig.get_mode") == mode && rpc("rig.get_modeA") == mode && rpc("rig.get_modeB") == mode }
            // Only modes ending in "-L" report sideband L; USB, DATA-U and AM all report U.
            assertEquals(if (mode.endsWith("-L")) "L" else "U", rpc("rig.get_sideband"))
        }
        // After tag stripping, the ten modes come back space-separated in this fixed order.
        assertEquals("LSB USB CW-L CW-U RTTY-L RTTY-U DATA-L DATA-U FM AM", rpc("rig.get_modes"))
    }

    @Test
    @Order(2)
    fun reportsTheWidthAndSplit() {
        assertEquals("16", rpc("rig.get_bw"))
        // An i4 value of 1 sends ST1 and then the query ST.
        assertEquals(listOf("ST1", "ST"), radio.receivedBy({ rpc("rig.set_split", "<i4>1</i4>") }) { it.size >= 2 })
        await { rpc("rig.get_split") == "1" }
    }

    @Test
    @Order(2)
    fun fixedAnswers() {
        // These answers do not depend on the radio; calls absent from this map are checked
        // elsewhere.
        val answers = mapOf(
            "rig.get_xcvr" to "891ctrl", "main.get_version" to "2.0.05", "rig.get_AB" to "A", "rig.get_bws" to "",
            "rig.get_notch" to "", "rig.get_ptt" to "0", "rig.get_smeter" to "0", "rig.get_pwrmeter" to "0",
            "rig.get_pwrmeter_scale" to "1", "rig.cwio_get_wpm" to "20"
        )
        answers.forEach { (method, answer) -> assertEquals(answer, rpc(method), method) }
        // Only the first three method names and their order are checked.
        assertTrue(rpc("system.listMethods").startsWith("main.get_version main.set_frequency rig.get_AB"))
    }

    @Test
    @Order(2)
    fun callsAtTheSameTimeAreEachAnswered() {
        val codes = CopyOnWriteArrayList<Int>()
        (1..8).map { thread { repeat(25) { codes += call("rig.get_AB").statusCode() } } }.forEach { it.join() }
        // The status set is {200} only if every call succeeded.
        assertEquals(setOf(200), codes.toSet())
    }

    @Test
    @Order(2)
    fun faultsAndRefusals() {
        // Unknown methods get a fault with code -1 that names the method; rig.tune is treated as
        // unknown.
        assertEquals("faultCode -1 faultString rig.foo: unknown method name", rpc("rig.foo"))
        assertEquals("faultCode -1 faultString rig.tune: unknown method name", rpc("rig.tune"))
        val sent = radio.receivedBy({
            // Without a frequency, set_vfoA answers with just a newline and sends no command.
            assertEquals("\n", call("rig.set_vfoA").body())
            // A truncated body gets status 500.
            assertEquals(500, request("/RPC2", "<methodCall><methodName>rig.set_vfoA", "text/xml").statusCode())
            // The DOCTYPE declares entity f, used as the frequency; the call gets 500 and no FA
            // command follows.
            val doctype = """<?xml version="1.0"?><!DOCTYPE methodCall [<!ENTITY f "7074000">]><methodCall>
                <methodName>rig.set_vfoA</methodName><params><param><value><double>&f;</double></value></param></params></methodCall>"""
            assertEquals(500, request("/RPC2", doctype, "text/xml").statusCode())
            // The default until returns at once, so this pause gives any late command time to
            // reach the log before the check.
            Thread.sleep(500)
        })
        assertEquals(listOf<String>(), sent)
    }
}
