/*
 * Where a take's text goes; wire is the value printed as dest= in the latency line.
 */
package com.telrivio.core

enum class TakeDestination(val wire: String) {
    /** The take produced a command, so no text was inserted. */
    NONE("none"),
    SLATE("slate"),
    FIELD("field"),
}
