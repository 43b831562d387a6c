package com.example.ctrl891.model

object CatCommandsOPs {
    /**
     * The entry of that name, else null.
     */
    fun getCatCommand(cmd: String): CatCommandList? = CatCommandList.entries.firstOrNull { it.name == cmd }
}
