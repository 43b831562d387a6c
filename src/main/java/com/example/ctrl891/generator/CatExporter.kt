/*
 * Exports the command table to the frontend by turning each CatCommandList entry into a map of its
 * fields and writing the whole list as one JSON array.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.CatCommandList
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class CatExporter {
    private val logger = KotlinLogging.logger {}

    /**
     * writes every CatCommandList entry as JSON, beside the bandplan that generateIaru writes.
     */
    fun createFrontendCommandJson() {
        // The keys are spelled out, so the JSON field names stay fixed even if the entry's
        // properties are renamed; map and mapInt are written as they are, null included.
        val commands = CatCommandList.entries.map {
            mapOf(
                "name" to it.name, "code" to it.code, "type" to it.type, "digits" to it.digits, "min" to it.min,
                "max" to it.max, "map" to it.map, "mapInt" to it.mapInt, "skipRefresh" to it.skipRefresh
            )
        }
        // The path is resolved against the working folder's parent.
        val out = File("..\\frontend\\src\\data\\CatCommands.json")
        logger.info("write commands ${out.absolutePath}")
        out.writeText(jacksonObjectMapper().writeValueAsString(commands))
    }
}
