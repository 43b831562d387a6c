package com.example.ctrl891.controller

import org.w3c.dom.Node
import org.w3c.dom.NodeList

/*
 * Bodies of the /ctrl commands: the CatCommandList entry's name and the value to set.
 */
data class CatCommandBoolean(val cmd: String, val enabled: Boolean)

data class CatCommandInt(val cmd: String, val value: Int)

data class CatCommandString(val cmd: String, val value: String)

fun NodeList.asList(): List<Node> = (0 until length).map { item(it) }
