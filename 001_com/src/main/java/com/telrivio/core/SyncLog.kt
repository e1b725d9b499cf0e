package com.telrivio.core

/**
 * One sync-diagnostic sink.
 *
 * This object holds the only mutable diagnostics hook and contains no
 * formatting or persistence logic. Failures thrown by the sink are swallowed,
 * so a logging fault never changes the caller's control flow.
 */
object SyncLog {
    /**
     * The installed diagnostic sink. None is installed by default, so messages
     * are dropped until a caller sets one.
     */
    @Volatile
    var sink: ((String) -> Unit)? = null

    /**
     * Forwards one diagnostic message to the installed sink, if any.
     *
     * @param message The diagnostic line to deliver.
     */
    fun log(message: String) {
        // A sink that throws must not alter the code that is logging.
        runCatching { sink?.invoke(message) }
    }
}
