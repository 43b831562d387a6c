/*
 * Builds bandplan data files from copies bundled on the classpath. generateBna reads an HTML copy
 * of the German frequency plan, and parseBna turns each table row into an FE record of raw cell
 * text. generateBna then parses each kHz range into numeric bounds, keeps only the broadcasting
 * rows and writes them as JSON. generateIaru reads a CSV in which rows whose first cell starts
 * with ":" open a band and the rows after them become that band's entries. It writes the bands as
 * a TypeScript constant into the frontend source tree.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.FE
import com.example.ctrl891.model.IaruBand
import com.example.ctrl891.model.IaruEntry
import com.github.doyaaaaaken.kotlincsv.dsl.csvReader
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.jsoup.Jsoup
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ResourceLoader
import org.springframework.stereotype.Service
import java.io.File
import kotlin.math.roundToInt

@Service
class BandplanParserService {

    private val logger = KotlinLogging.logger {}

    @Autowired
    private lateinit var resourceLoader: ResourceLoader

    /*
    generates bandplan json of the broadcasting entries. needs html copy of the German frequency plan
     */
    fun generateBna() {
        val file = resourceLoader.getResource("classpath:data/Frequenzplan Deutschland.html").file
        val html = file.readText(Charsets.UTF_8)

        // Traced: the cell "3,950 - 4,000 kHz" already has dots from parseBna, becomes
        // "3.950-4.000", and splits into 3.95 and 4.0.
        val result = parseBna(html).filter { it.freq.contains("kHz") }.map {
            try {
                val fs = it.freq.replace(" kHz", "").replace(" ", "")
                val fsSplit = fs.split("-")
                val start = fsSplit[0].trim().toDouble()
                val end = fsSplit[1].trim().toDouble()
                val fixed = it.copy(lowerFreq = start, upperFreq = end)
                logger.info("processed ${it.freq}")
                fixed
            } catch (ex: Exception) {
                logger.error("err", ex)
                it
            }
        }

        logger.info("# ${result.size}")
        result.forEach { logger.info("$it") }

        // The name filter runs after logging, so the log shows every kHz row, not just
        // broadcasting ones.
        val onlyBroadcasting = result.filter { it.name == "RUNDFUNKDIENST" }

        val jsonStr = Json.encodeToString(onlyBroadcasting)
        // The relative path resolves against the process working directory.
        val outputFile = File("bandplan_all_data.json")
        outputFile.writeText(jsonStr)
    }

/*
walks through html
*/
    fun parseBna(html: String): List<FE> {
        logger.info("parse ${html.length} bytes")
        val doc = Jsoup.parse(html)
        val res = doc
            .select("body > div > div > div > table > tbody > tr  ").map {
                try {
                    val freq = it.select("td:first-child").text().replace(",", ".")
                    val name = it.select("td:nth-child(2)").text()
                    val user = it.select("td:nth-child(3)").text()
                    val primary = it.select("td:nth-child(4)").text()
                    val secondary = it.select("td:nth-child(5)").text()
                    FE(
                        freq = freq,
                        name = name,
                        crossBorderUsage = user,
                        primaryAllocation = primary,
                        secondaryAllocation = secondary.replace(",", "."),
                    )
                } catch (ex: Exception) {
                    logger.error { ex }
                    // This placeholder has no "kHz" in freq, so generateBna filters it out.
                    FE(
                        freq = "", name = "", crossBorderUsage = "", primaryAllocation = "", secondaryAllocation = "",
                        lowerFreq = null, upperFreq = null
                    )
                }
            }
        return res
    }

    /*
    generates frontend bandplan from iaru csv copy
    */
    fun generateIaru() {
        val file = resourceLoader.getResource("classpath:data/iaru1.txt").file
        val csv = file.readText(Charsets.UTF_8)
        val data = csvReader {}.readAll(csv)
        data.forEach {
            logger.info(" -> $it")
        }
        val bands = mutableListOf<IaruBand>()
        var current: IaruBand? = null
        for (row in data) {
            val isBand = row[0].startsWith(":")
            val span = row[0].removePrefix(":")
            val parsed = span.replace(" ", "").replace(",", ".")
            // The first cell must contain a "-" with a number on each side, or the row throws and
            // aborts the whole run.
            val parsedSplit = parsed.split("-").run {
                Pair(this[0].trim().toDouble(), this[1].trim().toDouble())
            }
            // the bounds are multiplied by 1000 and rounded, so "3,5 - 3,8" gives 3500 and 3800.
            val freqStart: Int = (parsedSplit.first * 1000).roundToInt()
            val freqEnd: Int = (parsedSplit.second * 1000).roundToInt()
            // The fourth column serves as both the band name and its description.
            val desc = row[3]
            if (isBand) {
                current = IaruBand(
                    desc, freqStart, freqEnd, desc, mutableListOf()
                )
                bands += current
            } else {
                // Entries attach to the most recently opened band, so the CSV must start with a
                // band row, or the !! throws.
                current!!.entries += IaruEntry(freqStart, freqEnd, row[1], row[2], desc)
            }
        }
        val json = kotlinx.serialization.json.Json {
        }.encodeToString(bands)
        // The Windows-style relative path assumes the working directory sits beside the frontend
        // folder.
        val baseTarget = "..\\frontend\\src\\data\\Bandplan_Iaru1.ts"
        val out = File(baseTarget)
        logger.info("write cty json ${out.absolutePath}")
        out.writeText(
            "import { IaruBand } from 'src/model/model';\r\nexport const bands_iaru: IaruBand[] =\r\n" + json
        )

    }
}
