package com.telrivio.core

/**
 * Clamps at Long.MAX_VALUE instead of wrapping, e.g. MAX_VALUE - 1 plus 5 gives MAX_VALUE.
 */
internal fun Long.saturatingAdd(delta: Long): Long =
    if (delta > 0 && this > Long.MAX_VALUE - delta) Long.MAX_VALUE else this + delta
