/*
 * The clock a latency line's durations were measured on; wire is the value printed as clock=.
 */
package com.telrivio.core

enum class LatencyClock(val wire: String) {
    /** System.nanoTime, the clock TakeTimingTrace marks its stages with. */
    MONO("mono"),
}
