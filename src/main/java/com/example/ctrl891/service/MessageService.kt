package com.example.ctrl891.service

import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.MessageVM
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import org.springframework.stereotype.Service

/**
 * The messages of the stream: every new one live, and the newest of each cmd for a new subscriber.
 */
@Service
class MessageService(val messageRepository: MessageRepository) {
    private val messages = MutableSharedFlow<MessageVM>(extraBufferCapacity = 1000, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun addCatMessage(c: CatCommand) {
        val m = MessageVM(c)
        messageRepository.save(m)
        messages.tryEmit(m)
    }

    fun addCatMessages(list: List<CatCommand>) = list.forEach { addCatMessage(it) }

    fun stream(): Flow<MessageVM> = messages

    fun latest(): Flow<MessageVM> = messageRepository.latest().asFlow()
}
