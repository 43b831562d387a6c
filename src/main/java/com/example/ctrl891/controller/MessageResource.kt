/*
 * Exposes one messaging route that combines the class and method mappings. It returns a flow that
 * first replays the latest messages from MessageService and then continues with the live stream.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.MessageVM
import com.example.ctrl891.service.MessageService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart
import mu.KotlinLogging
import org.springframework.messaging.handler.annotation.MessageMapping
import org.springframework.stereotype.Controller

@Controller
@MessageMapping("api.v1.messages")
class MessageResource(
    val messageService: MessageService
) {
    private val logger = KotlinLogging.logger {}

    @MessageMapping("stream")
    fun send(): Flow<MessageVM> {
        logger.info("start")
        // onStart emits the replayed items before the live flow is collected, so a new subscriber
        // gets the current state first and then the updates.
        return messageService.stream().onStart {
            emitAll(messageService.latest())
        }
    }
}
