/*
 * Holds three nullable rigctl flags, with no cmd tag, outside CatCommand.
 */
package com.example.ctrl891.model

data class RigctlCmd(val connected: Boolean?, val enabled: Boolean?, val pollingEnabled: Boolean?)
