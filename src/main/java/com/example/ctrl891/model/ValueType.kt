package com.example.ctrl891.model

/**
 * How CatParser reads the value that follows a command's code.
 */
enum class ValueType {
    NONE, BOOL, BOOL_INVERSE, INT, INT_MAPPED, INT_MAPPED_INT, STRING, CUSTOM, MENU
}

/**
 * Default handler of CatCommandList: the line is kept as it came.
 */
val emptyHandler: (String) -> CatCommand = { line -> UnknownCatCmd(value = line) }
