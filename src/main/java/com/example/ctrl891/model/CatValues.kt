package com.example.ctrl891.model

/*
 * The values that reach the stream. cmd defaults to the class name; the values that CatParser makes
 * carry the name of their CatCommandList entry.
 */
data class UnknownCatCmd(override val cmd: String = "UnknownCatCmd", val value: String) : CatCommand

data class BooleanValue(override val cmd: String, val enabled: Boolean) : CatCommand

data class IntValue(override val cmd: String, val value: Int) : CatCommand

data class StringValue(override val cmd: String, val value: String) : CatCommand

data class WIDTH(override val cmd: String = "WIDTH", val valBool: Boolean, val valShort: Int) : CatCommand

/**
 * The meter ids of the RM command.
 */
enum class METER_TYPE(val value: Int) {
    S(1), COMP(3), ALC(4), PO(5), SWR(6), IDD(7), VDD(8)
}

data class METER(override val cmd: String = "METER", val meterType: METER_TYPE?, val meterValue: Int) : CatCommand

/**
 * The IF / OI reply of VFO-A / VFO-B; commandId tells the two apart.
 */
data class IF(
    val commandId: String,
    val frequencyValue: Int,
    val clarifierSign: String,
    val clarifierOffset: Boolean,
    val clarifierFrequency: Int
) : CatCommand {
    override val cmd: String get() = commandId
    val freq: Int get() = frequencyValue
}

data class CAT_STATE(override val cmd: String = "CAT_STATE", val connected: Boolean, val identified: Boolean) : CatCommand

data class CAT_GENERIC_MESSAGE(override val cmd: String = "CAT_GENERIC_MESSAGE", val text: String) : CatCommand

data class CAT_MENU_LOAD_PROGRESS(override val cmd: String = "CAT_MENU_LOAD_PROGRESS", val count: Int, val total: Int) : CatCommand

data class CAT_BATTERY_INFO(
    override val cmd: String = "CAT_BATTERY_INFO",
    val timestamp: Long,
    val capacityTotal: Int,
    val capacityUsed: Int,
    val capacityUsedTx: Int,
    val uptime: Long,
    val uptimeTx: Long,
    val percentageRemaining: Int,
    val uptimeString: String,
    val uptimeTxString: String
) : CatCommand
