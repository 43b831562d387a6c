package com.example.ctrl891.service

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The battery estimate, as battery-info.json keeps it. Times in ms, capacities in mAh. The defaulted
 * values are written too, since WebFlux writes the /admin/battery replies with this serializer.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class BatteryInfo(
    var timestamp: Long,
    var capacityTotal: Int,
    var capacityUsed: Int,
    var capacityUsedTx: Int,
    var uptime: Long,
    var uptimeTx: Long,
    @EncodeDefault var percentageRemaining: Int = 100,
    @EncodeDefault var uptimeString: String = "",
    @EncodeDefault var uptimeTxString: String = ""
)
