/*
 * Sealed command base: every implementation shares this module and package, exposing cmd.
 */
package com.example.ctrl891.model

sealed interface CatCommand {
    val cmd: String
}
