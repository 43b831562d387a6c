package com.example.ctrl891.util

/**
 * Reads fields out of a CAT reply. Positions are 1-based and inclusive, as in the radio's manual.
 */
object ParseUtils {
    fun substring(s: String, from: Int, to: Int): String = s.substring(from - 1, to)

    // A leading + or - is the sign.
    fun substringNumber(s: String, from: Int, to: Int): Int = substring(s, from, to).toInt()

    fun substringBoolean(s: String, pos: Int): Boolean = substring(s, pos, pos) == "1"
}
