/*
 * Carries rigctl connection, enable and polling flags as a CatCommand tagged CAT_RIGCTL.
 */
package com.example.ctrl891.model

data class CAT_RIGCTL(override val cmd: String = "CAT_RIGCTL", val connected: Boolean? = false, val enabled: Boolean? = false,
                      val pollingEnabled: Boolean? = false) : CatCommand
