package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * A menu item of the radio, set and queried as EX followed by its 4-digit id, such as "0707".
 */
@Serializable
sealed interface MenuEntry {
    val id: String
    val name: String
}

/**
 * A number from min to max, sent with digits places; a filter entry is sent as its step index.
 */
@Serializable
data class RangeEntry(
    override val id: String,
    override val name: String,
    val min: Int,
    val max: Int,
    val digits: Int,
    val filter: Boolean = false
) : MenuEntry

/**
 * A choice from a list, sent as its index with digits places.
 */
@Serializable
data class NominalEntry(override val id: String, override val name: String, val digits: Int) : MenuEntry
