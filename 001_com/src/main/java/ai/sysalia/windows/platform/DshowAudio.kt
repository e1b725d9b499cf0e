package ai.sysalia.windows.platform

import java.util.Locale

/**
 * FFmpeg dshow audio device helpers: dshow inputs are keyed by the filter-graph device name, not
 * the javax.sound name, so the two have to be matched up.
 */
object DshowAudio {
    /** Device names from `ffmpeg -list_devices true -f dshow -i dummy` output. */
    fun parseAudioDevices(listOutput: String): List<String> =
        Regex("\"([^\"]+)\"\\s+\\(audio\\)")
            .findAll(listOutput)
            .map { it.groupValues[1] }
            .toList()

    /**
     * The dshow name behind a javax.sound device name, or null if it can't be pinned down.
     * Tries an exact normalized match first, then a normalized prefix match in either direction
     * that must be unique; names shorter than [minMatch] normalized chars are not matched at all.
     */
    fun matchDevice(javaxName: String, dshowNames: List<String>, minMatch: Int = 12): String? {
        val want = normalize(javaxName)
        // Short names are rejected, because a short prefix could match several unrelated devices.
        if (want.length < minMatch) return null
        // An exact match wins even when other names would also prefix-match.
        dshowNames.firstOrNull { normalize(it) == want }?.let { return it }
        // If no name or more than one name prefix-matches, singleOrNull gives null.
        return dshowNames.filter {
            val n = normalize(it)
            n.length >= minMatch && (n.startsWith(want) || want.startsWith(n))
        }.singleOrNull()
    }

    /** Lowercase, keeping only ASCII letters and digits. */
    private fun normalize(name: String): String =
        name.filter { it.isLetterOrDigit() && it.code < 128 }.lowercase(Locale.ROOT)
}
