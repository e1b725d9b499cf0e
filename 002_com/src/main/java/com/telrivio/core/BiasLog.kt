/*
 * Forwards log lines to a replaceable sink and drops them when none is set.
 */
package com.telrivio.core

/**
 * Optional destination for bias log lines.
 */
object BiasLog {
    @Volatile var sink: ((String) -> Unit)? = null
    fun log(message: String) { sink?.invoke(message) }
}
