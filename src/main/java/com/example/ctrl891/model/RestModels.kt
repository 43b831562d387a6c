package com.example.ctrl891.model

/*
 * Bodies of the REST endpoints and of the stream.
 */
data class AdminRequest(val value: String = "")

data class BatteryResetCmd(val capacityTotal: Int?)

data class PortInfo(val portName: String, val description: String)

data class SettingsCmd(val portName: String, val reconnect: Boolean)

data class StateInfo(val portName: String, val connected: Boolean, val reconnect: Boolean, val buildNr: String)

data class CatCommandValue(val cmd: String)

/**
 * One message of the stream.
 */
data class MessageVM(val catCommand: CatCommand)
