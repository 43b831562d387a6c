/*
 * Describes each CAT command the app knows as one enum entry: its code string, its value kind, a
 * digit count, an optional min/max range, optional index tables, a parser for replies and a
 * skipRefresh flag. Entries of kind CUSTOM may carry a handler that turns a raw reply string into
 * a CatCommand by reading fixed character offsets through ParseUtils. Every other entry keeps the
 * default emptyHandler. The entries hold no mutable state; each field is fixed when the enum
 * loads.
 */
package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

/**
 * The digit count defaults to 1, and min and max default to 0 unless an entry sets them. The map
 * table is filled only on INT_MAPPED entries and mapInt only on INT_MAPPED_INT entries. Several
 * INT entries, such as GAIN_AF or the PWR_* group, keep the 0 and 0 defaults.
 */
enum class CatCommandList(
    val code: String,
    val type: ValueType,
    val digits: Int = 1,
    val min: Int = 0,
    val max: Int = 0,
    val map: Map<Int, String>? = null,
    val mapInt: Map<Int, Int>? = null,
    val handler: (String) -> CatCommand = emptyHandler,
    val skipRefresh: Boolean = false
) {
    /**
     * Unlike the short command codes, the code here is the entry name itself. The entry is CUSTOM
     * without its own handler, so it falls back to emptyHandler. CAT_TIME below is built the same
     * way.
     */
    CAT_STATE(
        "CAT_STATE",
        ValueType.CUSTOM,
        skipRefresh = true
    ),
    CAT_TIME(
        "CAT_TIME",
        ValueType.CUSTOM,
        skipRefresh = true
    ),
    IPO("PA0", ValueType.BOOL_INVERSE),
    /**
     * The reply is split at fixed offsets: a boolean at offset 4 and a number over offsets 5 to 6.
     * Both become one WIDTH command.
     */
    WIDTH("SH0", ValueType.CUSTOM, handler = { cmd ->
        WIDTH(
            valBool = ParseUtils.substringBoolean(cmd, 4),
            valShort = ParseUtils.substringNumber(cmd, 5, 6)
        )
    }),
    NARROW("NA0", ValueType.BOOL),
    ATTENUATOR("RA0", ValueType.BOOL),
    MODE("MD0", ValueType.STRING),
    MENU_OPEN("RS", ValueType.BOOL),
    /**
     * The lower bound is 3, not 0, so this range differs from the 0 to 100 ranges of MIC_GAIN and
     * the level entries.
     */
    POWER_CONTROL("PC", ValueType.INT, digits = 3, min = 3, max= 100),
    GAIN_AF("AG0", ValueType.INT, digits = 3),
    GAIN_RF("RG0", ValueType.INT, digits = 3),
    FAST_STEP("FS", ValueType.BOOL),
    CLAR("CF0", ValueType.INT, digits = 2),
    /**
     * This entry is CUSTOM with no handler, so it keeps emptyHandler. CLAR_DOWN and CLAR_UP carry
     * a four-digit value and also set skipRefresh.
     */
    CLAR_CLEAR("RC", ValueType.CUSTOM, skipRefresh = true),
    CLAR_DOWN("RD", ValueType.INT, digits = 4, skipRefresh = true),

    CLAR_UP("RU", ValueType.INT, digits = 4, skipRefresh = true),
    QMB_STORE("QI", ValueType.NONE, skipRefresh = true),
    QMB_RECALL("QR", ValueType.NONE, skipRefresh = true),
    SPLIT("ST", ValueType.INT),
    QUICK_SPLIT("QS", ValueType.NONE, skipRefresh = true),
    TXW("TS", ValueType.BOOL),
    VOX_STATUS("VX", ValueType.BOOL),
    VOX_DELAY("VD", ValueType.INT, digits = 4),
    VOX_GAIN("VG", ValueType.INT, digits = 3),
    MIC_GAIN("MG", ValueType.INT, digits = 3, min = 0, max= 100),
    SPEECH_PROCESSOR("PR0", ValueType.BOOL),
    MIC_EQUALIZER("PR1", ValueType.BOOL),
    SPEECH_PROCESSOR_LEVEL("PL", ValueType.INT, digits = 3, min = 0, max= 100),
    /**
     * This entry is typed BOOL but still sets three digits, as NOTCH_ENABLED does. Its code
     * differs from MONITOR_LEVEL only in the last character, so the trailing digit is part of the
     * code.
     */
    MONITOR_ENABLED("ML0", ValueType.BOOL, digits = 3),
    MONITOR_LEVEL("ML1", ValueType.INT, digits = 3, min = 0, max= 100),
    NOISE_BLANKER_STATUS("NB0", ValueType.BOOL),
    NOISE_BLANKER_LEVEL("NL0", ValueType.INT, digits = 3, min = 0, max= 10),
    NOISE_REDUCTION("NR0", ValueType.BOOL),
    NOISE_REDUCTION_LEVEL("RL0", ValueType.INT, digits = 2, min = 1, max = 15),
    /**
     * CO00 and CO01 share the CO prefix and differ only in their last two characters. Each maps to
     * its own entry.
     */
    CONTOUR("CO00", ValueType.INT, digits = 4),
    CONTOUR_FREQUENCY("CO01", ValueType.INT, digits = 4),
    CONTOUR_LEVEL("EX1202", ValueType.INT, digits = 3, min = -40, max = 20),
    CONTOUR_WIDTH("EX1203", ValueType.INT, digits = 2, min = 1, max = 11),
    NOTCH_AUTO("BC0", ValueType.BOOL),
    NOTCH_ENABLED("BP00", ValueType.BOOL, digits = 3),
    NOTCH_FREQ("BP01", ValueType.INT, digits = 3, min = 0, max = 320),
    BUSY_RX("BY", ValueType.BOOL),
    MOX_SET("MX", ValueType.BOOL),
    CW_BREAK_TIME("SD", ValueType.INT, digits = 4, min = 30, max= 3000),
    /**
     * The meter id at offset 3 is matched against METER_TYPE values. If no value matches,
     * meterType is null rather than an error. The reading comes from offsets 4 to 6.
     */
    METER("RM", ValueType.CUSTOM, skipRefresh = true, handler = { cmd ->
        METER(
            meterType = ParseUtils.substringNumber(cmd, 3, 3).let { id -> METER_TYPE.entries.firstOrNull { it.value == id } },
            meterValue = ParseUtils.substringNumber(cmd, 4, 6)
        )
    }),
    /**
     * Any reply whose length is not exactly 27 becomes UnknownCatCmd. The fixed offsets below are
     * only valid at that length. The clarifier: sign at 15, frequency at 15 to 19, on flag at 20.
     */
    INFORMATION("IF", ValueType.CUSTOM, handler = { cmd ->
        if(cmd.length != 27) UnknownCatCmd(value = cmd)
        else IF(
            commandId = "INFORMATION",
            frequencyValue = ParseUtils.substringNumber(cmd, 6, 14),
            clarifierSign = ParseUtils.substring(cmd, 15, 15),
            clarifierOffset = ParseUtils.substringNumber(cmd, 20, 20) == 1,
            clarifierFrequency = ParseUtils.substringNumber(cmd, 15, 19)
        )
    }),
    /**
     * This entry parses the same 27-character layout at the same offsets as INFORMATION. It builds
     * the same IF type, so only the commandId string tells the two replies apart.
     */
    INFORMATION2("OI", ValueType.CUSTOM, handler = { cmd ->
        if(cmd.length != 27) UnknownCatCmd(value = cmd)
        else IF(
            commandId = "INFORMATION2",
            frequencyValue = ParseUtils.substringNumber(cmd, 6, 14),
            clarifierSign = ParseUtils.substring(cmd, 15, 15),
            clarifierOffset = ParseUtils.substringNumber(cmd, 20, 20) == 1,
            clarifierFrequency = ParseUtils.substringNumber(cmd, 15, 19)
        )
    }),
    AUTO_INFORMATION("AI", ValueType.INT, skipRefresh = true),
    IDENTIFICATION("ID", ValueType.STRING, digits = 4, skipRefresh = true),
    AGC("GT0", ValueType.INT),
    RADIO_INFO_HI_SWR("RI0", ValueType.BOOL),
    RADIO_INFO_REC("RI3", ValueType.BOOL),
    RADIO_INFO_PLAY("RI4", ValueType.BOOL),
    RADIO_INFO_LED_TX("RIA", ValueType.BOOL),
    RADIO_INFO_LED_RX("RIB", ValueType.BOOL),
    TX_SET("TX", ValueType.INT),
    /**
     * The key -1 maps to "-", 0 to USB and 1 to LSB. Only the CW and SSB entries add key 2 for
     * AUTO; the DATA and RTTY tables have no key 2.
     */
    BFO_SIDE_CW("EX0707", ValueType.INT_MAPPED, map = mapOf(-1 to "-", 0 to "USB", 1 to "LSB", 2 to "AUTO")),
    BFO_SIDE_DATA("EX0812", ValueType.INT_MAPPED, map = mapOf(-1 to "-", 0 to "USB", 1 to "LSB")),
    BFO_SIDE_RTTY("EX1011", ValueType.INT_MAPPED, map = mapOf(-1 to "-", 0 to "USB", 1 to "LSB")),
    BFO_SIDE_SSB("EX1107", ValueType.INT_MAPPED, map = mapOf(-1 to "-", 0 to "USB", 1 to "LSB", 2 to "AUTO")),
    /**
     * mapInt turns an index into hertz; for example, index 3 gives 300. Index 0 maps to 0, while
     * min and max are given in the mapped units (100 to 700), not the indices 0 to 7. The other EQ
     * and P_EQ frequency entries follow the same pattern with wider tables.
     */
    EQ1_FREQ("EX1501", ValueType.INT_MAPPED_INT, digits = 2, min= 100, max = 700, mapInt = mapOf(0 to 0, 1 to 100, 2 to 200, 3 to 300, 4 to 400, 5 to 500, 6 to 600, 7 to 700)),
    EQ1_GAIN("EX1502", ValueType.INT, digits = 3, min = -20, max= 10),
    EQ1_BW("EX1503", ValueType.INT, digits = 2, min = 1, max= 10),
    EQ2_FREQ("EX1504", ValueType.INT_MAPPED_INT, digits = 2, min= 700, max = 1500, mapInt = mapOf(0 to 0, 1 to 700, 2 to 800, 3 to 900, 4 to 1000, 5 to 1100, 6 to 1200, 7 to 1300, 8 to 1400, 9 to 1500)),
    EQ2_GAIN("EX1505", ValueType.INT, digits = 3, min = -20, max= 10),
    EQ2_BW("EX1506", ValueType.INT, digits = 2, min = 1, max= 10),
    EQ3_FREQ("EX1507", ValueType.INT_MAPPED_INT, digits = 2, min= 1500, max = 3200, mapInt = mapOf(0 to 0, 1 to 1500, 2 to 1600, 3 to 1700, 4 to 1800, 5 to 1900, 6 to 2000, 7 to 2100, 8 to 2200, 9 to 2300, 10 to 2400, 11 to 2500, 12 to 2600, 13 to 2700, 14 to 2800, 15 to 2900, 16 to 3000, 17 to 3100, 18 to 3200)),
    EQ3_GAIN("EX1508", ValueType.INT, digits = 3, min = -20, max= 10),
    EQ3_BW("EX1509", ValueType.INT, digits = 2, min = 1, max= 10),
    P_EQ1_FREQ("EX1510", ValueType.INT_MAPPED_INT, digits = 2, min= 100, max = 700, mapInt = mapOf(0 to 0, 1 to 100, 2 to 200, 3 to 300, 4 to 400, 5 to 500, 6 to 600, 7 to 700)),
    P_EQ1_GAIN("EX1511", ValueType.INT, digits = 3, min = -20, max= 10),
    P_EQ1_BW("EX1512", ValueType.INT, digits = 2, min = 1, max= 10),
    P_EQ2_FREQ("EX1513", ValueType.INT_MAPPED_INT, digits = 2, min= 700, max = 1500, mapInt = mapOf(0 to 0, 1 to 700, 2 to 800, 3 to 900, 4 to 1000, 5 to 1100, 6 to 1200, 7 to 1300, 8 to 1400, 9 to 1500)),
    P_EQ2_GAIN("EX1514", ValueType.INT, digits = 3, min = -20, max= 10),
    P_EQ2_BW("EX1515", ValueType.INT, digits = 2, min = 1, max= 10),
    P_EQ3_FREQ("EX1516", ValueType.INT_MAPPED_INT, digits = 2, min= 1500, max = 3200, mapInt = mapOf(0 to 0, 1 to 1500, 2 to 1600, 3 to 1700, 4 to 1800, 5 to 1900, 6 to 2000, 7 to 2100, 8 to 2200, 9 to 2300, 10 to 2400, 11 to 2500, 12 to 2600, 13 to 2700, 14 to 2800, 15 to 2900, 16 to 3000, 17 to 3100, 18 to 3200)),
    P_EQ3_GAIN("EX1517", ValueType.INT, digits = 3, min = -20, max= 10),
    P_EQ3_BW("EX1518", ValueType.INT, digits = 2, min = 1, max= 10),
    /**
     * The PWR_* entries set three digits but keep the default min and max of 0.
     */
    PWR_SSB_HF("EX1601", ValueType.INT, digits = 3),
    PWR_AM_HF("EX1602", ValueType.INT, digits = 3),
    PWR_HF("EX1603", ValueType.INT, digits = 3),
    PWR_SSB_50M("EX1604", ValueType.INT, digits = 3),
    PWR_AM_50M("EX1605", ValueType.INT, digits = 3),
    PWR_50M("EX1606", ValueType.INT, digits = 3),
    METER_SW("MS", ValueType.INT),
    S_METER_READING("SM0", ValueType.INT, digits = 3),
    SQUELCH_LEVEL("SQ0", ValueType.INT, digits = 3),
    /**
     * BAND_SELECT, SWAP_VFO and the DVS playback and record entries are INT commands that set
     * skipRefresh.
     */
    BAND_SELECT("BS", ValueType.INT, digits = 2, skipRefresh = true),
    SWAP_VFO("SV", ValueType.INT, skipRefresh = true),
    DVS_PLAYBACK("PB0", ValueType.INT, skipRefresh = true),
    DVS_RECORD("LM0", ValueType.INT, skipRefresh = true),
    DVS_RX_OUT_LVL("EX0301", ValueType.INT, digits = 3, min = 0, max = 100),
    DVS_TX_OUT_LVL("EX0302", ValueType.INT, digits = 3, min = 0, max = 100),
    SSB_TX_BW("EX1109", ValueType.INT, min = 0, max = 4),
    LOCK("LK", ValueType.BOOL),
    /**
     * The code EX is a prefix of every EXnnnn code above. This is the only entry that sets digits
     * to 0.
     */
    MENU_SETTING("EX", ValueType.MENU, digits = 0, skipRefresh = true)
}
