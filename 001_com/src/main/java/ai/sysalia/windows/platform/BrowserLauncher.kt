package ai.sysalia.windows.platform

import java.awt.Desktop
import java.net.URI

/** Opens only HTTP(S) URLs in the platform browser. */
object BrowserLauncher {
    fun open(url: String): Boolean {
        if (!isHttpUrl(url)) return false
        // Any exception from Desktop or URI construction yields false instead of propagating.
        return runCatching {
            if (!Desktop.isDesktopSupported()) return false
            val desktop = Desktop.getDesktop()
            if (!desktop.isSupported(Desktop.Action.BROWSE)) return false
            desktop.browse(URI(url))
            true
        }.getOrDefault(false)
    }

    fun isHttpUrl(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        // The scheme match ignores case, and a URI with no host, like "http:foo", is rejected.
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }
}
