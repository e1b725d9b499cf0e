/*
 * Pairs update-result title and body text with busy and retry flags.
 */
package ai.sysalia.windows.ui

internal data class UpdateResultCopy(
    val title: String,
    val body: String,
    val busy: Boolean,
    val canRetry: Boolean,
)
