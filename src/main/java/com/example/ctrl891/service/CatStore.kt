/*
 * Keeps the latest parsed CAT command for each cmd key in an insertion-ordered synchronized map,
 * so a later reply for the same key replaces the earlier one.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import java.util.Collections
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class CatStore {
    private val logger = KotlinLogging.logger {}

    val state = Collections.synchronizedMap(LinkedHashMap<String, CatCommand>())

    fun put(x: List<CatCommand>) {
        for (it in x) {
            state[it.cmd] = it
        }
    }

    fun get(cmd: String): CatCommand? {
        return state[cmd]
    }

    /**
     * Looks up by the enum's code string.
     */
    fun getMapped(cmd: CatCommandList): CatCommand? {
        return state[cmd.code]
    }

}
