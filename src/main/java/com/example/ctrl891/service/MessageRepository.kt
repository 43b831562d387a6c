package com.example.ctrl891.service

import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.MessageVM
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.util.Collections
import mu.KotlinLogging
import org.springframework.stereotype.Service

/**
 * Keeps the newest message of each cmd, and saves them to a JSON file in the working folder.
 */
@Service
class MessageRepository(val objectMapper: ObjectMapper) {
    private val logger = KotlinLogging.logger {}

    val path = "message-state.json"

    val messages = Collections.synchronizedMap(LinkedHashMap<String, MessageVM>())

    fun save(m: MessageVM) {
        messages[m.catCommand.cmd] = m
    }

    fun latest(): List<MessageVM> = synchronized(messages) { messages.values.toList() }

    /**
     * Each value is written with its class name, so that loadState can read it back.
     */
    fun saveState() {
        val state = latest().map { mapOf("type" to it.catCommand.javaClass.simpleName, "value" to it.catCommand) }
        File(path).writeText(objectMapper.writeValueAsString(state))
        logger.info("saved ${state.size} messages to $path")
    }

    fun loadState() {
        for (node in objectMapper.readTree(File(path))) {
            val type = Class.forName(CatCommand::class.java.packageName + "." + node["type"].asText())
            save(MessageVM(objectMapper.treeToValue(node["value"], type) as CatCommand))
        }
        logger.info("loaded $path")
    }
}
