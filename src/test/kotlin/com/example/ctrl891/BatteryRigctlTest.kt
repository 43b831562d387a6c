/*
 * Checks the battery estimate and the rigctld link in one ordered run that shares a program, a
 * radio and a rigctld process. The companion deletes the old estimate file, picks a free port and
 * starts rigctld on it before Spring reads rigctl.port. The Order values run estimation first,
 * then the three TX cases, then file persistence, and the rigctld cases last, because each later
 * case depends on the link state the earlier ones leave.
 */
package com.example.ctrl891

import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.RigctlService
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The battery estimate, and following a real rigctld (hamlib's dummy rig). */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["serial.reconnect=true", "feature.rigctl=true", "rigctl.ip=127.0.0.1", "rigctl.ip2=127.0.0.1"]
)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class BatteryRigctlTest : ProgramTest() {
    companion object {
        // the estimate starts anew, not from what an earlier run left
        val fresh = File("battery-info.json").delete()
        /**
         * Binding port 0 lets the system choose a free port, and the socket is closed so rigctld
         * can bind the same number.
         */
        val rigPort = ServerSocket(0).use { it.localPort }
        /**
         * This is a var because aStoppedRigctldIsRetried replaces the process.
         */
        var rigctld = startRigctld()

        /**
         * The shutdown hook destroys every process started here, including replacements, when the
         * JVM ends.
         */
        fun startRigctld(): Process = ProcessBuilder("rigctld", "-m", "1", "-T", "127.0.0.1", "-t", "$rigPort").start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }

        /**
         * Passes rigPort to Spring as rigctl.port before the context starts, so the program
         * connects to this rigctld.
         */
        @JvmStatic
        @DynamicPropertySource
        fun rigctlPort(r: DynamicPropertyRegistry) = r.add("rigctl.port") { rigPort }
    }

    /**
     * Runs a rigctl client against rigPort and returns its whole output, trimmed; for example,
     * "7030000" for the query f.
     */
    fun rigctl(vararg args: String): String = ProcessBuilder("rigctl", "-m", "2", "-r", "127.0.0.1:$rigPort", *args)
        .start().inputStream.bufferedReader().readText().trim()

    fun battery() = get("/admin/battery")

    @Test
    @Order(1)
    fun batteryIsEstimatedWhileConnected() {
        awaitConnected()
        // The expected draw is uptime in hours times 1000; for example, 36,000 ms is 0.01 h, which
        // gives 10 mAh.
        val info = message("CAT_BATTERY_INFO", seconds = 25) { it["uptime"].asLong() > 1 }
        assertEquals((info["uptime"].asLong() / 3600000f * 1000).toInt(), info["capacityUsed"].asInt())
        val file = json.readTree(File("battery-info.json"))
        assertTrue(file["uptime"].asLong() > 1)
        // 6000 is the total the estimate starts with when no file existed.
        assertEquals(6000, battery()["capacityTotal"].asInt())
    }

    @Test
    @Order(2)
    fun aTxPeriodCountsOnceAtTheReportedPower() {
        awaitStartup()
        val before = battery()
        // MOX is switched on for 1.5 s and then off, and the call returns once the radio has
        // received MX0.
        radio.receivedBy({
            post("/ctrl/command-b", """{"cmd": "MOX_SET", "enabled": true}""")
            Thread.sleep(1500)
            post("/ctrl/command-b", """{"cmd": "MOX_SET", "enabled": false}""")
        }) { it.contains("MX0") }
        await { battery()["uptimeTx"].asLong() > before["uptimeTx"].asLong() }
        val after = battery()
        val tx = after["uptimeTx"].asLong() - before["uptimeTx"].asLong()
        // The range allows for the 1500 ms sleep plus request delays.
        assertTrue(tx in 1400..3000, "$tx")
        // The TX current is 4000 + 40 × 50 − 1000 = 5000; for example, 1500 ms gives 1500 /
        // 3,600,000 × 5000 = 2.08, truncated to 2 mAh, and the comparison is exact.
        val used = (tx / 3600000f * (4000 + 40 * 50 - 1000)).toInt()
        assertEquals(used, after["capacityUsedTx"].asInt() - before["capacityUsedTx"].asInt())

        // A refresh after TX has ended must not add TX time.
        val from = messages.size
        get("/ctrl/refresh")
        message("RADIO_INFO_LED_TX", from) { !it["enabled"].asBoolean() }
        assertEquals(after["uptimeTx"], battery()["uptimeTx"])
    }

    @Test
    @Order(2)
    fun aRefreshDuringTxKeepsThePeriodWhole() {
        awaitStartup()
        val before = battery()["uptimeTx"].asLong()
        val from = messages.size
        post("/ctrl/command-b", """{"cmd": "MOX_SET", "enabled": true}""")
        message("RADIO_INFO_LED_TX", from) { it["enabled"].asBoolean() }
        // start and end bracket the refresh while TX is on, so the TX time counted must be at
        // least end − start.
        val start = System.currentTimeMillis()
        Thread.sleep(1000)
        get("/ctrl/refresh")
        val end = System.currentTimeMillis()
        post("/ctrl/command-b", """{"cmd": "MOX_SET", "enabled": false}""")
        await { battery()["uptimeTx"].asLong() > before }
        assertTrue(battery()["uptimeTx"].asLong() - before >= end - start)
    }

    @Test
    @Order(2)
    fun aTxPeriodThatALostLinkCutsIsNotCountedOnReconnect() {
        awaitStartup()
        val before = battery()["uptimeTx"]
        val from = messages.size
        post("/ctrl/command-b", """{"cmd": "MOX_SET", "enabled": true}""")
        message("RADIO_INFO_LED_TX", from) { it["enabled"].asBoolean() }
        // The link is lost while TX is on, and the radio comes back 2 s later on the same path.
        radio.stop()
        message("CAT_STATE", from) { !it["connected"].asBoolean() }
        Thread.sleep(2000)
        radio = Radio(radio.path)
        awaitStartup()
        message("RADIO_INFO_LED_TX", from) { !it["enabled"].asBoolean() }
        // After reconnect the radio reports TX off, and the cut period adds nothing.
        assertEquals(before, battery()["uptimeTx"])
    }

    @Test
    @Order(3)
    fun aFailedWriteIsWrittenAgainLater() {
        val file = File("battery-info.json")
        // A folder in place of the file makes writes fail until it is deleted; the file must then
        // reappear within 15 s.
        file.delete()
        file.mkdir()
        try {
            message("CAT_BATTERY_INFO", messages.size, 15)
        } finally {
            file.delete()
        }
        await(15) { file.isFile }
    }

    @Test
    @Order(3)
    fun resetIsKeptForTheNextStart() {
        val reply = post("/admin/battery", """{"capacityTotal": 4321}""")
        assertEquals(4321, reply["capacityTotal"].asInt())
        assertEquals(100, reply["percentageRemaining"]?.asInt())
        // A body without capacityTotal is answered with status 500, and the next assertion shows
        // the total is unchanged.
        assertEquals(500, request("/admin/battery", "{}").statusCode())
        assertEquals(4321, battery()["capacityTotal"].asInt())
        await(15) { json.readTree(File("battery-info.json"))["capacityTotal"].asInt() == 4321 }
        // A second program with serial.port /tmp/none must read the reset total back from the
        // file.
        startProgram("--serial.port=/tmp/none").use {
            assertEquals(4321, it.getBean(BatteryService::class.java).batteryInfo.capacityTotal)
        }
    }

    @Test
    @Order(4)
    fun theRadioFollowsRigctld() {
        message("CAT_RIGCTL") { it["connected"].asBoolean() }
        rigctl("F", "14074000")
        // The frequency reaches the radio as nine zero-padded digits: 14,074,000 becomes
        // FA014074000.
        await { radio.received().contains("FA014074000") }
    }

    @Test
    @Order(5)
    fun pollingCanBeStoppedAndTheRadiosVfoAReachesRigctld() {
        val from = messages.size
        // connected and enabled are null, so only pollingEnabled changes.
        post("/admin/rigctl", """{"connected": null, "enabled": null, "pollingEnabled": false}""")
        message("CAT_RIGCTL", from) { !it["pollingEnabled"].asBoolean() && it["connected"].asBoolean() }
        Thread.sleep(1500)
        get("/ctrl/freq/7030000")
        // With polling off, the radio's VFO A still reaches rigctld.
        await { rigctl("f") == "7030000" }
        get("/ctrl/send/FB003573000")
        rigctl("F", "21074000")
        Thread.sleep(2500)
        // VFO B and rigctld's own change both stay where they were.
        assertFalse(radio.received().contains("FA021074000"))
        assertEquals("21074000", rigctl("f"))

        post("/admin/rigctl", """{"connected": null, "enabled": null, "pollingEnabled": true}""")
        message("CAT_RIGCTL", from) { it["pollingEnabled"].asBoolean() }
        // With polling back on, rigctld's 21074000 reaches the radio, and a VFO B change still
        // leaves rigctld at that value.
        await { radio.received().contains("FA021074000") }
        get("/ctrl/send/FB003573000")
        Thread.sleep(2000)
        assertEquals("21074000", rigctl("f"))
    }

    @Test
    @Order(6)
    fun aStoppedRigctldIsRetried() {
        val from = messages.size
        rigctld.destroy()
        // waitFor makes sure the old process has exited before the replacement binds the same
        // port.
        rigctld.waitFor()
        message("CAT_RIGCTL", from) { !it["connected"].asBoolean() }
        rigctld = startRigctld()
        // The replacement listens on the same port, and the reconnect must happen within 30 s.
        message("CAT_RIGCTL", from, 30) { it["connected"].asBoolean() }
    }

    @Test
    @Order(7)
    fun withoutTheFeatureNothingConnects() {
        // This program gets the rigctl address and port but not feature.rigctl; after 7 s it must
        // neither be connected nor have reported CAT_RIGCTL.
        startProgram("--serial.port=/tmp/none", "--rigctl.ip=127.0.0.1", "--rigctl.ip2=127.0.0.1", "--rigctl.port=$rigPort").use {
            Thread.sleep(7000)
            assertFalse(it.getBean(RigctlService::class.java).isConnected)
            val cmds = runBlocking { it.getBean(MessageService::class.java).latest().toList() }.map { m -> m.catCommand.cmd }
            assertFalse(cmds.contains("CAT_RIGCTL"))
        }
    }
}
