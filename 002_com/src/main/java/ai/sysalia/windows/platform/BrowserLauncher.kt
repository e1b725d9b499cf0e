/*
 * Opens a link in the system browser only after checking that it is an http or https URI with a
 * host, and turns every failure into false.
 */
package ai.sysalia.windows.platform

import java.awt.Desktop
import java.net.URI
import java.util.Locale

/** Opens URLs in the default browser. */
internal object BrowserLauncher {

    /**
     * Attempts `Desktop.browse(url)`; returns whether the platform accepted
     * the open. `false` is returned instead of throwing.
     *
     * Only `http`/`https` is ever passed through: `Desktop.browse` would
     * otherwise hand an arbitrary `file://`/`javascript:`-style URI straight
     * to the OS handler.
     */
    fun open(url: String): Boolean {
        if (!isHttpUrl(url)) return false
        return runCatching {
            // These returns leave open() directly because runCatching inlines its block;
            // exceptions from URI parsing or browse() become false through getOrDefault.
            if (!Desktop.isDesktopSupported()) return false
            val desktop = Desktop.getDesktop()
            if (!desktop.isSupported(Desktop.Action.BROWSE)) return false
            desktop.browse(URI(url))
            true
        }.getOrDefault(false)
    }

    /** True for a parseable `http`/`https` URI with a non-blank host. */
    fun isHttpUrl(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // The scheme is compared case-insensitively, so an upper-case HTTPS scheme passes. A URI
        // without an authority has a null host and fails.
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }
}
