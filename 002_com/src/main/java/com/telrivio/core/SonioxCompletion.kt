/*
 * Lists the completion modes, each paired with the string it is sent as on the wire.
 */
package com.telrivio.core

enum class SonioxCompletion(val wire: String) {
    PIGGYBACK("piggyback"),
    COMPLETE_FIRST("complete_first"),
    CLAIM("claim"),
    NONE("none")
}
