package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * A row of the German frequency plan; the bounds in kHz once its span is read.
 */
@Serializable
data class FE(
    val freq: String,
    val name: String,
    val crossBorderUsage: String,
    val primaryAllocation: String,
    val secondaryAllocation: String,
    val lowerFreq: Double? = null,
    val upperFreq: Double? = null
)

/**
 * A band of the IARU region 1 plan, bounds in kHz.
 */
@Serializable
data class IaruBand(
    val name: String,
    val freqStart: Int,
    val freqEnd: Int,
    val description: String,
    val entries: MutableList<IaruEntry>
)

@Serializable
data class IaruEntry(
    val freqStart: Int,
    val freqEnd: Int,
    val maxBandwidth: String,
    val mode: String,
    val description: String
)
