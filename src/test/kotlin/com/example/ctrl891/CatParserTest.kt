/*
 * Unit tests of CatParser alone, without Spring. Each case parses one line and compares the whole
 * resulting value, which also checks the cmd name the value carries. The cases cover each
 * ValueType path: plain and inverted booleans, signed numbers, mapped lookups, menu items without
 * an entry of their own, custom handlers, and the lines that must fall back to UnknownCatCmd.
 */
package com.example.ctrl891

import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.METER
import com.example.ctrl891.model.METER_TYPE
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.UnknownCatCmd
import com.example.ctrl891.model.WIDTH
import com.example.ctrl891.service.CatParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CatParserTest {
    /**
     * single() also asserts that each line yields exactly one value.
     */
    private fun parse(line: String): CatCommand = CatParser().parseLines(listOf(line)).single()

    @Test
    fun booleansAndInvertedBooleans() {
        assertEquals(BooleanValue("NARROW", true), parse("NA01"))
        assertEquals(BooleanValue("MONITOR_ENABLED", false), parse("ML0000"))
        // IPO reads inverted, so PA01 gives false.
        assertEquals(BooleanValue("IPO", false), parse("PA01"))
    }

    @Test
    fun signedIntegers() {
        // The sign goes into toInt, so "-15" gives −15 and "+05" gives 5.
        assertEquals(IntValue("CONTOUR_LEVEL", -15), parse("EX1202-15"))
        assertEquals(IntValue("EQ1_GAIN", 5), parse("EX1502+05"))
    }

    @Test
    fun stringsAndIdentification() {
        assertEquals(StringValue("IDENTIFICATION", "0650"), parse("ID0650"))
        assertEquals(StringValue("MODE", "C"), parse("MD0C"))
    }

    @Test
    fun mappedValues() {
        // The digit after EX1107 is a map key: 0 gives USB and 2 gives AUTO.
        assertEquals(StringValue("BFO_SIDE_SSB", "USB"), parse("EX11070"))
        assertEquals(StringValue("BFO_SIDE_SSB", "AUTO"), parse("EX11072"))
        assertEquals(IntValue("EQ1_FREQ", 300), parse("EX150103"))
    }

    @Test
    fun menuItemsOutsideTheList() {
        // EX0203 has no entry of its own, so the generic EX entry yields the id with value 3.
        assertEquals(IntValue("EX0203", 3), parse("EX02033"))
    }

    @Test
    fun customHandlers() {
        assertEquals(WIDTH(valBool = false, valShort = 16), parse("SH0016"))
        assertEquals(METER(meterType = METER_TYPE.SWR, meterValue = 45), parse("RM6045"))
        // Meter id 9 is not a METER_TYPE, so the type is null while the value is kept.
        assertEquals(METER(meterType = null, meterValue = 45), parse("RM9045"))
    }

    @Test
    fun informationOfBothVfos() {
        assertEquals(IF("INFORMATION", 14074000, "-", true, -120), parse("IF000014074000-012010200000"))
        assertEquals(IF("INFORMATION2", 7074000, "+", false, 50), parse("OI000007074000+005000100000"))
    }

    @Test
    fun unknownAndUnreadableReplies() {
        // Each of these lines either matches no code or fails to read; for example, NA0x is not a
        // number and EX15019 has no mapped value.
        for (line in listOf("FA014074000", "?", "NA0x", "EX11079", "EX15019", "EX0203", "SH0", "IF000014074000", "AG0")) {
            assertEquals(UnknownCatCmd(value = line), parse(line), line)
        }
    }
}
