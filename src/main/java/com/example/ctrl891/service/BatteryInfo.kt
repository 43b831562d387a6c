package com.example.ctrl891.service

import kotlinx.serialization.Serializable

/**
 * The battery estimate, as battery-info.json keeps it. Times in ms, capacities in mAh.
 */
@Serializable
data class BatteryInfo(
    var timestamp: Long,
    var capacityTotal: Int,
    var capacityUsed: Int,
    var capacityUsedTx: Int,
    var uptime: Long,
    var uptimeTx: Long,
    var percentageRemaining: Int = 100,
    var uptimeString: String = "",
    var uptimeTxString: String = ""
)
