package ai.sysalia.windows.update

import org.json.JSONObject

/** A parsed Windows release entry from the release manifest. */
data class WindowsRelease(
    val version: String,
    val build: Int,
    val minimumBuild: Int,
    val url: String,
    val ed25519: String,
    val size: Long,
) {
    companion object {
        /** Parses the manifest's "windows" entry, or null when it's missing/malformed. */
        fun parse(manifestJson: String): WindowsRelease? = runCatching {
            // Returns here exit parse with null, as runCatching is inline; malformed JSON throws
            // and likewise yields null.
            val win = JSONObject(manifestJson).optJSONObject("windows") ?: return null
            val url = win.optString("url", "").ifBlank { return null }
            val ed25519 = win.optString("ed25519", "").ifBlank { return null }
            // Missing build defaults to -1, so absent or negative builds are rejected.
            val build = win.optInt("build", -1).takeIf { it >= 0 } ?: return null
            // Version prefers "latest" over "version".
            WindowsRelease(
                version = win.optString("latest", win.optString("version", "")),
                build = build,
                minimumBuild = win.optInt("minimumBuild", 0),
                url = url,
                ed25519 = ed25519,
                size = win.optLong("size", 0L),
            )
        }.getOrNull()
    }
}
