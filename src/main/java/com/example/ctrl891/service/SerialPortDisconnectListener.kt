/*
 * Adapts jSerialComm's listener interface to a plain callback. It subscribes only to
 * port-disconnected events and runs onDisconnect for each one.
 */
package com.example.ctrl891.service

import com.fazecast.jSerialComm.SerialPort
import com.fazecast.jSerialComm.SerialPortDataListener
import com.fazecast.jSerialComm.SerialPortEvent
import mu.KotlinLogging

class SerialPortDisconnectListener(val onDisconnect: () -> Unit) : SerialPortDataListener {

    private val logger = KotlinLogging.logger {}

    override fun getListeningEvents(): Int {
        // Must match the event type that serialEvent checks.
        return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED
    }

    override fun serialEvent(event: SerialPortEvent) {
        // The type is checked again, so any other event that arrives is ignored.
        if (event.eventType == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            onDisconnect()
        }
    }
}
