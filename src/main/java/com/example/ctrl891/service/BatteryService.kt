/*
 * Estimates battery drain from how long the radio stays connected and how long it transmits. After
 * start loads saved state, a daemon thread wakes every ten seconds, adds elapsed connected time at
 * receive draw, recomputes the percentage left, writes battery-info.json and publishes a
 * CAT_BATTERY_INFO message. processEvent tracks connection, TX LED and power changes, and each
 * finished TX period adds its extra draw. The loop thread and event callers share the mutable
 * batteryInfo and TX fields.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CAT_BATTERY_INFO
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IntValue
import java.io.File
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import mu.KLogger
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class BatteryService(val messageService: MessageService) {
    private val logger: KLogger = KotlinLogging.logger {}
    var upStartTime = 0L
    var txEnabled = false
    val capacityTotalDefault = 6000
    val path = "battery-info.json"
    val rxConsumption = 1000
    val txConsumption = 4200
    val txConsumption_10 = 4700
    val txConsumption_60 = 6000
    val txConsumption_100 = 8000

    /**
     * Draw while transmitting grows with power: 4000 + 40 * 5 = 4200 at power 5, and 8000 at power
     * 100.
     */
    fun txConsumptionSsb(): Int {
        return 4000 + 40 * power
    }

    /**
     * Replaced by loadState when a readable file exists, and by reset.
     */
    var batteryInfo: BatteryInfo = initBattery(capacityTotalDefault)
    var txState = false
    var txStartTime = 0L
    /**
     * A Float, so dividing milliseconds by it yields fractional hours.
     */
    val hourInMs = 1000 * 3600f
    var connected = false
    var power = 5
    val sleepTime = 10000L

    fun initBattery(capacityTotal: Int): BatteryInfo {
        return BatteryInfo(System.currentTimeMillis(), capacityTotal, 0,0,1,1)
    }

    fun start() {
        loadState()
        thread(start = true, isDaemon = true, name = "BatteryService") {
            while(true) {
                // one object for the whole pass, even if reset() replaces it meanwhile
                val batteryInfo = batteryInfo
                var now = System.currentTimeMillis()
                var dt = now - batteryInfo.timestamp
                // uptime only advances while the radio is connected
                if (!connected) dt = 0
                batteryInfo.uptime += dt
                // The timestamp moves even while disconnected, so reconnecting does not charge the
                // offline gap.
                batteryInfo.timestamp = now
                // Rebuilt from total uptime on each pass, e.g. 2 h connected gives 2 * 1000 =
                // 2000.
                batteryInfo.capacityUsed = (batteryInfo.uptime / hourInMs * rxConsumption).toInt()
                batteryInfo.uptimeString = formatTime(batteryInfo.uptime / 1000)
                batteryInfo.uptimeTxString = formatTime(batteryInfo.uptimeTx / 1000)
                // TX excess adds to receive use: with 6000 total, 2000 used and 1600 TX, 100 -
                // 3600 / 6000 * 100 = 40.
                batteryInfo.percentageRemaining = (100 - (batteryInfo.capacityUsed.toFloat() + batteryInfo.capacityUsedTx) / batteryInfo.capacityTotal * 100).toInt()
                writeState()
                sendState()
                Thread.sleep(sleepTime)
            }
        }
    }

    fun formatTime(s: Long): String {
        // Whole seconds become hours and zero-padded minutes, dropping seconds: 5400 gives "1:30".
        return String.format("%d:%02d", s / 3600, (s % 3600) / 60)
    }

    fun processEvent(cat: CatCommand) {
        // Commands are told apart by cmd and type. A command matching no branch changes nothing.
        if (cat.cmd == "RADIO_INFO_LED_TX" && cat is BooleanValue) {
            // each refresh reports the LED again: a TX period starts once and ends once
            if (cat.enabled == true) { if (txStartTime == 0L) txStarted() }
            else if (txStartTime == 0L) return
            else txStopped()
        }
        if (cat.cmd == "CAT_STATE" && cat is CAT_STATE) {
            // A connection change ends a TX period without counting it, so the time offline is
            // not counted as TX.
            connected = cat.identified; txState = false; txStartTime = 0L
        }
        if (cat.cmd == "POWER_CONTROL" && cat is IntValue) {
            // Read only when TX stops, so the whole TX period is priced at the power set by then.
            power = cat.value
        }
    }

    fun txStarted() {
        txStartTime = System.currentTimeMillis(); txState = true
    }

    fun txStopped() {
        // uptimeTx grows only here. The same time also counts in uptime through the loop.
        val now = System.currentTimeMillis(); val dt = now - txStartTime; batteryInfo.uptimeTx += dt
        val txAdjusted = txConsumptionSsb()
        // Only the excess over receive draw is added, since the loop already charges rx for this
        // time. For 30 min at power 5: 0.5 * 3200 = 1600.
        batteryInfo.capacityUsedTx += (dt / hourInMs * (txAdjusted - rxConsumption)).toInt()
        txState = false; txStartTime = 0L
        sendState()
    }

    fun writeState() {
        val bs = batteryInfo
        val json = Json { prettyPrint = true }
        val s = json.encodeToString(BatteryInfo.serializer(), bs)
        val f = File(path)
        // a failed write is logged, and the next pass writes the file again
        try {
            f.writeText(s)
        } catch (e: Exception) {
            logger.warn("battery json write error")
        }
    }

    fun loadState() {
        try {
            val f = File(path)
            // A missing file is first written from the current default state, so the read below
            // finds it. On any failure batteryInfo keeps its value.
            if (!f.exists()) writeState()
            logger.info("read battery json " + f.absolutePath)
            val s = f.readText()
            batteryInfo = Json.decodeFromString(BatteryInfo.serializer(), s)
        } catch (e: Exception) {
            logger.warn("battery json load error")
        }
    }

    fun reset(capacityTotal: Int = capacityTotalDefault): BatteryInfo {
        // The new state is published at once, without waiting for the next pass.
        batteryInfo = initBattery(capacityTotal); sendState()
        return batteryInfo
    }

    fun sendState() {
        val bi = batteryInfo
        messageService.addCatMessage(CAT_BATTERY_INFO(timestamp = bi.timestamp, capacityTotal = bi.capacityTotal,
            capacityUsed = bi.capacityUsed, capacityUsedTx = bi.capacityUsedTx, uptime = bi.uptime, uptimeTx = bi.uptimeTx,
            percentageRemaining = bi.percentageRemaining, uptimeString = bi.uptimeString, uptimeTxString = bi.uptimeTxString))
    }

}
