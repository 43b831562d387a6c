package com.example.ctrl891.service

import com.fazecast.jSerialComm.SerialPortDataListener
import com.fazecast.jSerialComm.SerialPortEvent
import mu.KotlinLogging

class SerialPortDataListener1(val onDisconnect: () -> Unit) : SerialPortDataListener {

    private val logger = KotlinLogging.logger {}

    override fun getListeningEvents(): Int {
        // Must match the event type that serialEvent checks.
        return 268435456
    }

    override fun serialEvent(event: SerialPortEvent) {
        if (event.eventType == 268435456) {
            onDisconnect()
        }
    }
}
