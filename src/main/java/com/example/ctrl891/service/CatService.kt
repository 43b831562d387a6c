/*
 * Drives a serial CAT link to the radio: a daemon thread waits for a connect request, connects
 * through SerialService, confirms the radio with an identification query, then turns on auto
 * information, reads back the current state, blinks a menu setting and blocks until the link
 * drops. Incoming lines come back through processCatIn, which parses them, checks them for the
 * identification reply and passes them on to MessageService, CatHook and CatStore. Outgoing
 * commands are built as a code followed by a value. The update senders follow each write with a
 * read of the same command after a 100 ms pause, so the radio echoes back the new value.
 */
package com.example.ctrl891.service

import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.model.CAT_GENERIC_MESSAGE
import com.example.ctrl891.model.CAT_MENU_LOAD_PROGRESS
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.NominalEntry
import com.example.ctrl891.model.RangeEntry
import com.example.ctrl891.model.StringValue
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class CatService(
    val serialService: SerialService,
    val messageService: MessageService,
    val menuService: MenuService,
    val coreService: CoreService,
    val catParser: CatParser,
    val catHook: CatHook,
    val catStore: CatStore
) : CatCallback {
    private val logger = KotlinLogging.logger {}

    private var executionThread: Thread? = null
    /**
     * Pause between a write and its follow-up read in the update-and-query senders, and after
     * setMode.
     */
    val QUERY_AFTER_UPDATE_DELAY_TIME = 100L
    private var isRequestConnect = false
    private var isConnecting = false

    private val reconnectSleeptime = 5000L
    private val requestConnectSleeptime = 1000L
    /**
     * Passed to serialService.connect as the number of consecutive failed sessions; it is reset
     * after a successful session and while the loop is idle.
     */
    var connectAttemptCount = 0

    /**
     * Spacing between successive queries in loadState and loadMenuState, so commands are not sent
     * to the radio back to back.
     */
    val sleeptime = 40L


    val check891_sleeptime = 100L
    /**
     * Together with check891_sleeptime, checkFor891 waits at most 21 polls of 100 ms, about 2.1 s,
     * for the identification reply.
     */
    val check891_attempts = 20
    var check891_foundRadio = false
    /**
     * Set by checkFor891 and cleared either by checkModel on a match or by checkFor891 on timeout;
     * while it is null, checkModel does nothing.
     */
    var waitForQuery: CatCommandList? = null

    /**
     * Menu entry that the startup blink switches between blinkMin and blinkMax for blinkCycles
     * rounds, with one second per step.
     */
    val blinkId = "0203"
    val blinkMin = 3
    val blinkMax = 8
    val blinkCycles = 5

    fun start() {
        catHook.start(this)

        logger.info("start")
        logger.info("reconnect = ${isReconnect()}")


        // When reconnect is enabled, the loop connects on its own without waiting for
        // requestConnect.
        if (isReconnect()) {
            isRequestConnect = true
        }

        executionThread = thread(start = true, isDaemon = true, name = "CatService") {
            // The first pass of the loop begins one second after the thread starts.
            Thread.sleep(1000)
            runConnectLoop()
        }
    }

    fun isReconnect(): Boolean {
        return coreService.isReconnect()
    }

    // user initiated connection
    fun requestConnect() {
        isRequestConnect = true
    }

    fun disconnect() {
        serialService.disconnect()
    }

    /**
     * Loops forever. It idles in 1 s steps until a connect is requested, then runs one blocking
     * session. When reconnect is on, it waits 5 s after the session ends and requests the next
     * session itself; otherwise it goes back to idle. For example, after three failed sessions in
     * a row, the fourth call to connect receives 3.
     */
    @Throws(InterruptedException::class)
    fun runConnectLoop() {
        connectAttemptCount = 0
        while (true) {
            if (!isRequestConnect) {
                Thread.sleep(requestConnectSleeptime)
                connectAttemptCount = 0
                continue
            }

            isConnecting = true
            isRequestConnect = false

            val connectSuccess = connectAndBlock()
            connectAttemptCount += 1

            if (connectSuccess) {
                connectAttemptCount = 0
            }

            isConnecting = false
            isRequestConnect = false

            if (isReconnect()) {
                Thread.sleep(reconnectSleeptime)
                isRequestConnect = true
            }
        }
    }

    /**
     * Returns false if the port does not open, or if the identification check fails, in which case
     * it closes the port. On success it announces the connection and returns only after
     * connectedBlock sees the link drop.
     */
    @Throws(InterruptedException::class)
    fun connectAndBlock(): Boolean {
        if (serialService.connect(this, connectAttemptCount)) {

            // Gives the port a second to settle before the identification query is sent.
            Thread.sleep(1000)

            val checkStatus = checkFor891()
            if (!checkStatus) {
                disconnect()
                return false
            }

            connectionState(true, true)
            messageService.addCatMessage(CAT_GENERIC_MESSAGE(text = "connected to 891"))

            connectedBlock()
            return true
        }

        return false
    }

    /**
     * Enables auto information so the radio pushes its changes, reads the current state, starts
     * the blink thread and then checks every 2 s until the serial link reports that it is
     * disconnected.
     */
    @Throws(InterruptedException::class)
    fun connectedBlock() {
        sendUpdate(CatCommandList.AUTO_INFORMATION, "1")
        Thread.sleep(100)
        loadState()
        Thread.sleep(100)

        runStartupBlink()

        while (serialService.isConnected()) {
            Thread.sleep(2000)
        }
    }

    fun sendQuery(c: CatCommandList) {
        serialService.send(c.code)
    }

    fun sendQueryMenu(id: String) {
        serialService.send("EX${id}")
    }

    fun sendUpdate(c: CatCommandList, value: String) {
        serialService.send("${c.code}${value}")
    }

    fun sendUpdateAndQuery(c: CatCommandList, value: String) {
        serialService.send("${c.code}${value}")
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
        serialService.send(c.code)
    }

    /**
     * Formats the value according to the menu entry's type and sends it with a read-back; an
     * unknown id, or an entry of any other type, sends nothing.
     */
    fun sendMenuSet(id: String, value: Int) {
        val e = menuService.entries.firstOrNull { it.id == id } ?: return

        if (e is RangeEntry) {
            val min = e.min
            val digits = e.digits

            // Signed ranges get an explicit sign followed by digits-1 magnitude digits; for
            // example, digits 3 and value -5 give "-05".
            var num = if (min < 0) {
                val prefix = if (value >= 0) "+" else "-"
                val value = if (value >= 0) {
                    value
                } else {
                    0 - value
                }
                prefix + value.toString().padStart(digits - 1, '0')
            } else if (e.filter) {
                if (value == 0) {
                    "00"
                } else {
                    ((value - 50) / 50).toString().padStart(digits, '0')
                }
            } else {
                value.toString().padStart(digits, '0')
            }

            sendMenuAndQuery(id, num)
        } else if (e is NominalEntry) {
            var digits = e.digits
            val num = value.toString().padStart(digits, '0')

            sendMenuAndQuery(id, num)
        }
    }

    /**
     * Works like sendMenuAndQuery but without the EX prefix, so the id must already carry the
     * command code.
     */
    fun sendMenuAndQueryRaw(id: String, num: String) {
        serialService.send("${id}${num}")
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
        serialService.send("${id}")
    }

    fun sendMenuAndQuery(id: String, num: String) {
        serialService.send("EX${id}${num}")
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
        serialService.send("EX${id}")
    }

    fun sendBoolean(c: CatCommandList, enabled: Boolean) {
        val enabledValue = if (enabled) 1 else 0
        serialService.send("${c.code}${enabledValue}")
    }

    fun setFreq(f: Int, isA: Boolean = true) {
        // The frequency is zero-padded to nine digits; for example, 7074000 is sent as
        // FA007074000.
        val fs = f.toString().padStart(9, '0')
        if (isA) {
            serialService.send("FA${fs}")
        } else {
            serialService.send("FB${fs}")
        }
    }

    private fun sendRaw(t: String) {
        serialService.send(t)
    }

    fun setMode(m: String) {
        sendRaw("MD0${m}")
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
    }

    /**
     * Queries every command not marked skipRefresh, then the blink menu entry so that
     * runStartupBlink can find its stored value; the replies arrive through processCatIn.
     */
    fun loadState() {
        Thread.sleep(100)

        for (it in CatCommandList.values().filter { !it.skipRefresh }) {
            Thread.sleep(sleeptime)
            sendQuery(it)
        }

        Thread.sleep(sleeptime)
        sendQueryMenu(blinkId)

        Thread.sleep(sleeptime)
    }

    /**
     * Queries each menu entry in order and posts a progress message after each one, carrying the
     * running count and the total.
     */
    fun loadMenuState() {
        var count = 0
        val total = menuService.entries.size
        for (e in menuService.entries) {
            logger.debug("load ${e.id} ${e.name}")
            Thread.sleep(sleeptime)
            sendQueryMenu(e.id)
            count += 1
            messageService.addCatMessage(CAT_MENU_LOAD_PROGRESS(count = count, total = total))
        }
    }

    /**
     * Publishes the state to the message service and the hook; a report of disconnection also
     * closes the serial port.
     */
    override fun connectionState(connected: Boolean, identified: Boolean) {
        var m = CAT_STATE(connected = connected, identified = identified)
        messageService.addCatMessage(m)
        catHook.connectionState(m)

        if (!connected) {
            serialService.disconnect()
        }
    }

    /**
     * Each parsed batch is checked for the identification reply, then published to messages, to
     * the hook and to the store.
     */
    override fun processCatIn(lines: List<String>) {
        val parsed = catParser.parseLines(lines)
        checkModel(parsed)
        messageService.addCatMessages(parsed)
        catHook.processCommand(parsed)
        catStore.put(parsed)
    }

    /**
     * Sends the identification query and polls check891_foundRadio, which checkModel sets from the
     * inbound path; it returns false after about 2.1 s without a matching reply.
     */
    @Throws(InterruptedException::class)
    fun checkFor891(): Boolean {
        check891_foundRadio = false

        waitForQuery = CatCommandList.IDENTIFICATION
        sendQuery(CatCommandList.IDENTIFICATION)

        var count = 0
        while(!check891_foundRadio) {
            Thread.sleep(check891_sleeptime)
            count += 1
            if (count > check891_attempts) {
                waitForQuery = null
                return false
            }
        }

        return true
    }

    /**
     * Matches only while a query is awaited: a reply whose cmd equals the awaited command's name
     * and whose string value is the expected identification ends the wait.
     */
    private fun checkModel(lines: List<CatCommand>) {
        val q = waitForQuery ?: return

        val f = lines.filter {
            it.cmd == q.name &&
            it is StringValue &&
            it.value == "0650"
        }

        if (f.size > 0) {
            logger.info("------- connected to 891 ---------")
            waitForQuery = null
            check891_foundRadio = true
        }
    }

    /**
     * Reads the stored blink value before the thread starts, so the value restored after the five
     * rounds is the one loadState read back, or 0 if no integer value is stored yet.
     */
    private fun runStartupBlink() {
        var count = 0
        val stored = catStore.get("EX${blinkId}")
        var initialValue = 0
        if (stored is IntValue) {
            initialValue = stored.value
        }

        logger.info("runStartupBlink ${initialValue}")

        // Runs on its own daemon thread so that connectedBlock can start checking the link right
        // away.
        thread(start = true, isDaemon = true, name = "StartupBlink") {
            while (count < blinkCycles) {
                sendMenuAndQuery(blinkId, blinkMin.toString())
                Thread.sleep(1000)
                sendMenuAndQuery(blinkId, blinkMax.toString())
                Thread.sleep(1000)
                count += 1
            }

            sendMenuAndQuery(blinkId, initialValue.toString())
        }
    }
}
