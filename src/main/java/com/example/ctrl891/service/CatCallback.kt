package com.example.ctrl891.service

/**
 * Receives raw CAT input lines and connection changes; identified defaults to false.
 */
interface CatCallback {
    fun processCatIn(lines: List<String>)

    fun connectionState(connected: Boolean, identified: Boolean = false)
}
