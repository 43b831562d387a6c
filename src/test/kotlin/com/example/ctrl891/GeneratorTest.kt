/*
 * Runs the program's main with a generator flag and reads back, through Jackson, the files that
 * run writes. The first test checks three files under ../frontend/src/data, relative to the
 * working directory. For the .ts files, frontend() keeps only the text after the first "=\r\n", so
 * what remains must be plain JSON. The second test checks bandplan_all_data.json in the working
 * directory itself. Each test generates before it reads, so the checks hold only for files from
 * that run.
 */
package com.example.ctrl891

import com.example.ctrl891.model.CatCommandList
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The generator, started as the README says. */
class GeneratorTest {
    val json = jacksonObjectMapper()

    /** A file that the generator writes beside the bandplan, with the TypeScript head left out. */
    fun frontend(name: String) = File("..\\frontend\\src\\data\\$name").readText().substringAfter("=\r\n")

    @Test
    fun generateWritesBandplanCommandsAndMenu() {
        main(arrayOf("--generate"))
        val bands = json.readTree(frontend("Bandplan_Iaru1.ts"))
        // Bands are checked by position, so the generator must keep them in this order.
        assertEquals(listOf("80 m", "40 m", "20 m"), bands.map { it["name"].asText() })
        assertEquals(listOf(3500, 3800), listOf(bands[0]["freqStart"].asInt(), bands[0]["freqEnd"].asInt()))
        val entry = bands[2]["entries"][1]
        // Each entry is a positional array of five values, read here as text: start, end, a width,
        // a description and a mode group.
        assertEquals(listOf("14070", "14099", "500", "Narrow band modes", "Digimodes"), entry.map { it.asText() })
        assertEquals(5, bands[0]["entries"].size())

        val commands = json.readTree(frontend("CatCommands.json"))
        // The file must hold one object per CatCommandList entry, in enum order, so any new enum
        // entry changes what is expected.
        assertEquals(CatCommandList.entries.map { it.name }, commands.map { it["name"].asText() })
        val eq = commands.first { it["name"].asText() == "EQ1_FREQ" }
        // The five field values are joined with mapInt's value for key "3", which must be "300";
        // mapInt is an object keyed by strings.
        assertEquals(listOf("EX1501", "INT_MAPPED_INT", "2", "100", "700", "300"), listOf("code", "type", "digits", "min", "max").map { eq[it].asText() } + eq["mapInt"]["3"].asText())

        val menu = json.readTree(frontend("Menu.ts"))
        // The menu holds exactly one item per command whose code is "EX" plus four digits; a code
        // like EX1501 counts.
        assertEquals(CatCommandList.entries.count { it.code.matches(Regex("EX\\d{4}")) }, menu.size())
        // Ids appear without the "EX" prefix, and item 0 is 1202 while item 2 is 0707, so menu
        // order is not ascending id.
        assertEquals(listOf("1202", "CONTOUR_LEVEL", "-40", "20", "3"), listOf("id", "name", "min", "max", "digits").map { menu[0][it].asText() })
        assertEquals(listOf("0707", "BFO_SIDE_CW", "1"), listOf("id", "name", "digits").map { menu[2][it].asText() })
    }

    @Test
    fun generateBnaWritesTheBroadcastingRows() {
        main(arrayOf("--generate-bna"))
        val rows = json.readTree(File("bandplan_all_data.json"))
        assertEquals(listOf("148.5 - 283.5 kHz", "526.5 - 1606.5 kHz", "5900 - 6200 kHz", "7200 kHz ff."), rows.map { it["freq"].asText() })
        assertEquals(listOf(148.5, 283.5), listOf(rows[0]["lowerFreq"].asDouble(), rows[0]["upperFreq"].asDouble()))
        assertEquals(listOf(5900.0, 6200.0), listOf(rows[2]["lowerFreq"].asDouble(), rows[2]["upperFreq"].asDouble()))
        // Jackson's get gives Kotlin null only for an absent field; an explicit JSON null would
        // yield a NullNode, so this open-ended row must omit lowerFreq.
        assertEquals(null, rows[3]["lowerFreq"])
    }
}
