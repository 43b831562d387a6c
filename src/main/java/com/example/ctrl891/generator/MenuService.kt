/*
 * Derives the radio's menu model from the command table and writes it out as a TypeScript module.
 * entries is built once, when the service is created. Only codes of exactly EX plus four digits
 * count. INT entries become ranges with their bounds, and every other type becomes a choice list.
 * saveTs serializes that list into the module.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.MenuEntry
import com.example.ctrl891.model.NominalEntry
import com.example.ctrl891.model.RangeEntry
import com.example.ctrl891.model.ValueType
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.stereotype.Service

/**
 * The radio's menu items, one for each EXnnnn entry of CatCommandList.
 */
@Service
class MenuService {
    private val logger = KotlinLogging.logger {}

    /**
     * The regex must match the whole code, so longer codes such as EX11070 and the bare EX are
     * left out; for example, code EX1202 gives id 1202.
     */
    val entries: List<MenuEntry> = CatCommandList.entries.filter { it.code.matches(Regex("EX\\d{4}")) }.map {
        val id = it.code.removePrefix("EX")
        if (it.type == ValueType.INT) RangeEntry(id, it.name, it.min, it.max, it.digits)
        else NominalEntry(id, it.name, it.digits)
    }

    /**
     * writes the entries for the frontend, beside the bandplan that generateIaru writes.
     */
    fun saveTs() {
        // The list is typed as the sealed MenuEntry, so kotlinx.serialization adds a type
        // discriminator to each element that tells RangeEntry from NominalEntry.
        val json = Json {}.encodeToString(entries)
        val out = File("..\\frontend\\src\\data\\Menu.ts")
        logger.info("write menu ${out.absolutePath}")
        // The JSON array serves as the literal after the export declaration.
        out.writeText("import { MenuEntry } from 'src/model/model';\r\nexport const menu_entries: MenuEntry[] =\r\n" + json)
    }
}
