/*
 * Keeps a TCP client connection to a rigctl-protocol server, switching between the primary and
 * secondary host forever. For each connection, three daemon threads share one socket. The reader
 * passes integer replies to CatService as the frequency. The poller queues an "f" query every
 * second while polling is enabled. The writer sends the queued commands from blockingQueue. When
 * the reader hits end of stream or an error, it sets stopRequested; connectAndProcess then
 * interrupts the threads, closes the socket, reports the disconnect through MessageService, clears
 * the flag and waits before the next host.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_RIGCTL
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class RigctlService(val messageService: MessageService) {

    private val logger = KotlinLogging.logger {}

    val blockingQueue: BlockingQueue<String> = LinkedBlockingDeque<String>()

    var isConnected = false

    private var serverSocket: ServerSocket? = null
    private var clientSocket: Socket? = null

    @Value("\${rigctl.ip:localhost}")
    var ip: String? = null
        private set

    @Value("\${rigctl.ip2:localhost}")
    var ip2: String? = null
        private set

    @Value("\${rigctl.port:4532}")
    private var port: String? = null


    var freq1: Int = 0
    var stopRequested = false
    var pollingEnabledFlag = true

    val pollingSleepTime = 1000L

    /**
     * Returns without doing anything if ip is null; otherwise a daemon thread waits 5 s and then
     * runs startClient, which never returns.
     */
    fun start(catService:CatService) {
        logger.info("start. ip = $ip")
        if (ip == null) return

        logger.info("start queue")
        thread(start = true, isDaemon = true, name = "RigctlService") {
            Thread.sleep(5000)
            startClient(catService)
        }
    }

    fun sendInternal(t:String) {
    }

    /**
     * Each connectAndProcess call blocks until its connection ends or fails, then pauses 5 s, so
     * the two hosts take turns indefinitely.
     */
    fun startClient(catService:CatService) {
        // alternate between the primary and the secondary rigctl host
        while (true) {
            connectAndProcess(catService, ip!!, port!!)
            connectAndProcess(catService, ip2!!, port!!)
        }
    }

    fun connectAndProcess(catService:CatService, ip:String, port:String) {
        // Falls back to 4532 when the port string is not an integer, for example "abc".
        var p = 4532
        try {
            p = port.toInt()
        } catch (e: Exception) {

        }

        try {
            val clientSocket= Socket(ip, p)
            val out = PrintWriter(clientSocket.getOutputStream(), true)
            val inp = BufferedReader(InputStreamReader(clientSocket.getInputStream()))

            // send() checks isConnected, so commands are only queued from this point until the
            // connection ends.
            isConnected = true
            messageService.addCatMessage(CAT_RIGCTL(connected = true, enabled = true, pollingEnabled = pollingEnabledFlag))

            val readerThread = thread(start = true, isDaemon = true, name = "RigctlReaderService") {
                try {
                    processReader(catService, inp)
                } catch (e: InterruptedException) {

                } catch (e: Exception) {
                    logger.info("END")
                }
            }

            val pollingThread = thread(start = true, isDaemon = true, name = "RigctlPollingService") {
                try {
                    processPolling()
                } catch (e: InterruptedException) {

                }
            }

            val writerThread = thread(start = true, isDaemon = true, name = "RigctlWriterService") {
                try {
                    while (!stopRequested) {
                        val c = blockingQueue.take()
                        out.print(c + "\n")
                        out.flush()
                    }
                } catch (e: InterruptedException) {
                }
            }

            // The reader sets stopRequested when the stream ends or fails, and this loop notices
            // that within about a second.
            while (!stopRequested) {
                Thread.sleep(1000)
            }
            try {
                pollingThread.interrupt()
                readerThread.interrupt()
                writerThread.interrupt()

            } catch (e: Exception) {
                logger.error("", e)
            }
            clientSocket.close()
        } catch (e: Exception) {
            // nop
        }
        // Runs after both a normal end and a failed connect. Each attempt reports the disconnect,
        // clears stopRequested so the next connection's threads can run, and waits 5 s.
        messageService.addCatMessage(CAT_RIGCTL(connected = false, enabled = true))
        isConnected = false
        stopRequested = false
        Thread.sleep(5000)
    }

    fun processReader(catService:CatService, inp: BufferedReader) {
        var inputLine:String? = null
        try {
            while (!stopRequested) {
                // A null from readLine means end of stream. It leaves the loop, and the reader
                // then sets stopRequested, which ends this connection.
                inputLine = inp.readLine() ?: break

                logger.debug("IN: '" + inputLine + "'")

                // "RPRT 0" replies are skipped. Any line that parses as an integer, such as
                // "14074000", goes to setFreq, and every other line is ignored.
                if (inputLine == "RPRT 0") continue

                try {
                    val i = inputLine.toInt()
                    catService.setFreq(i)
                } catch (e: NumberFormatException) {
                    continue
                }
            }
        } catch (e: Exception) {
            // nop
        }
        logger.warn("reader end")
        stopRequested = true
    }


    @Throws(InterruptedException::class)
    fun processPolling() {
        // The sleep also runs while polling is disabled, so the flag is rechecked every
        // pollingSleepTime of 1000 ms.
        while (!stopRequested) {
            if (pollingEnabledFlag) queryFreq()
            Thread.sleep(pollingSleepTime)
        }
    }


    fun stop() {
    }

    fun setPollingEnabled(p: Boolean) {
        pollingEnabledFlag = p
    }

    fun sendFreq(f: Int) {
        send("F $f")
    }

    fun queryFreq() {
        send("f")
    }

    fun send(t: String) {
        // When not connected, the command is dropped instead of being kept in the queue for later.
        if (isConnected) blockingQueue.add(t.trim())

    }
}
