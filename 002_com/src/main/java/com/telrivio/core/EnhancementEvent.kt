/*
 * Enhancement stream events: a Content text chunk, or Done carrying usage and optional metadata.
 */
package com.telrivio.core

sealed class EnhancementEvent {
    data class Content(val text: String) : EnhancementEvent()
    data class Done(
        val usage: EnhancementUsage,
        val meta: CleanupResponseMeta? = null,
    ) : EnhancementEvent()
}
