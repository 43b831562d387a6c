/*
 * Owns the single serial port to the radio. connect opens the configured port at 38400 baud 8N1,
 * stores the callback and starts a daemon reader thread. The reader splits incoming bytes at ';'
 * and passes each batch of complete lines to processCatIn. disconnect is reached from the caller,
 * from the end of the reader loop and from the disconnect listener. It clears port under a lock,
 * so only the first caller closes the port and reports connectionState(false).
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.PortInfo
import com.fazecast.jSerialComm.SerialPort
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * The CAT serial link: commands go out ';'-ended, replies come back to the callback without it.
 */
@Service
class SerialService(@Value("\${serial.port:/dev/ttyUSB0}") var comPortName: String) {
    private val logger = KotlinLogging.logger {}

    private var port: SerialPort? = null
    private var callback: CatCallback? = null

    fun isConnected(): Boolean = port?.isOpen == true

    fun listPorts(): List<PortInfo> = SerialPort.getCommPorts().map { PortInfo(it.systemPortPath, it.descriptivePortName) }

    fun connect(callback: CatCallback, attempt: Int): Boolean {
        // An unresolvable name throws here, and that case is handled like a port that won't open.
        val p = try {
            SerialPort.getCommPort(comPortName)
        } catch (e: Exception) {
            null
        }
        p?.setComPortParameters(38400, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
        // Semi-blocking reads return after at most 200 ms even without data, so the loop checks
        // isOpen again at least that often.
        p?.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0)
        if (p == null || !p.openPort()) {
            // attempt is 0 only on the first try, so repeated reconnect attempts log the failure
            // once.
            if (attempt == 0) logger.warn("cannot open $comPortName")
            return false
        }
        logger.info("opened $comPortName")
        this.callback = callback
        port = p
        // a port that goes away ends the connection
        p.addDataListener(SerialPortDisconnectListener { thread { disconnect() } })
        thread(start = true, isDaemon = true, name = "SerialReader") { read(p) }
        return true
    }

    private fun read(p: SerialPort) {
        val buffer = ByteArray(1024)
        // line survives across reads, so a reply split over two reads is joined before its ';'.
        val line = StringBuilder()
        while (p.isOpen) {
            val n = p.readBytes(buffer, buffer.size)
            if (n < 0) break
            val lines = mutableListOf<String>()
            for (i in 0 until n) {
                // Each byte becomes one char, so only single-byte text is read as it was sent.
                val c = buffer[i].toInt().toChar()
                if (c == ';') {
                    lines += line.toString()
                    line.clear()
                } else {
                    line.append(c)
                }
            }
            if (lines.isNotEmpty()) callback?.processCatIn(lines)
        }
        // Only the reader of the current port disconnects, so a reader left over from a replaced
        // port does not end the new connection.
        if (port == p) disconnect()
    }

    fun disconnect() {
        val p = synchronized(this) { port.also { port = null } } ?: return
        p.closePort()
        logger.info("closed $comPortName")
        callback?.connectionState(false)
    }

    fun send(text: String) {
        val bytes = "$text;".toByteArray()
        // While port is null, the text is dropped.
        port?.writeBytes(bytes, bytes.size)
    }
}
