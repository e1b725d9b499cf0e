/*
 * Exposes copyToSystemClipboard as a single reusable function object for text callbacks.
 */
package ai.sysalia.windows.ui

private object CopyToSystemClipboardAction : (String) -> Unit {
    override fun invoke(text: String) {
        copyToSystemClipboard(text)
    }
}
