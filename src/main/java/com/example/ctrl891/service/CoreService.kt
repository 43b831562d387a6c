package com.example.ctrl891.service

import com.example.ctrl891.model.SettingsCmd
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * The settings of the serial link, from application.properties or the command line.
 */
@Service
class CoreService(
    val serialService: SerialService,
    @Value("\${serial.reconnect:false}") private var reconnect: Boolean,
    @Value("\${build.nr:0}") val buildNr: String
) {
    fun isReconnect(): Boolean = reconnect

    fun updateSettings(s: SettingsCmd) {
        serialService.comPortName = s.portName
        reconnect = s.reconnect
    }
}
