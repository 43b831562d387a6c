/*
 * Finds each reply's CatCommandList entry by code prefix and reads the rest of the line according
 * to that entry's ValueType. A line with no matching prefix, or whose value cannot be read, comes
 * back as UnknownCatCmd holding the whole line, and the other lines of the batch are still parsed.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.UnknownCatCmd
import com.example.ctrl891.model.ValueType
import mu.KotlinLogging
import org.springframework.stereotype.Service

/**
 * Turns the radio's replies (without their ';') into values, each under the name of its
 * CatCommandList entry.
 */
@Service
class CatParser {
    private val logger = KotlinLogging.logger {}

    fun parseLines(lines: List<String>): List<CatCommand> = lines.map { parseLine(it) }

    private fun parseLine(line: String): CatCommand {
        // the first entry in declaration order wins, so EX1107 is read before the generic EX
        val c = CatCommandList.entries.firstOrNull { line.startsWith(it.code) } ?: return UnknownCatCmd(value = line)
        // An empty value makes toInt throw, so a bare code with no value lands in the catch.
        val value = line.removePrefix(c.code)
        return try {
            when (c.type) {
                // toInt accepts leading zeros, so "01" is read as 1 and gives true.
                ValueType.BOOL -> BooleanValue(c.name, value.toInt() == 1)
                ValueType.BOOL_INVERSE -> BooleanValue(c.name, value.toInt() != 1)
                ValueType.INT -> IntValue(c.name, value.toInt())
                ValueType.STRING, ValueType.NONE -> StringValue(c.name, value)
                // A number that is not a key of the map makes !! throw, so the line is read as
                // unknown; for example, EX11079.
                ValueType.INT_MAPPED -> StringValue(c.name, c.map!![value.toInt()]!!)
                ValueType.INT_MAPPED_INT -> IntValue(c.name, c.mapInt!![value.toInt()]!!)
                // Custom handlers receive the full line including its code, not just the value.
                ValueType.CUSTOM -> c.handler(line)
                // The first four characters are the menu id and the rest is its value; for
                // example, EX02033 read by the generic EX entry gives IntValue("EX0203", 3), while
                // EX0203 alone has an empty rest and fails.
                ValueType.MENU -> IntValue("EX" + value.take(4), value.substring(4).toInt())
            }
        } catch (e: Exception) {
            // Logged only at debug level, since unknown replies are expected.
            logger.debug("unreadable reply $line")
            UnknownCatCmd(value = line)
        }
    }
}
