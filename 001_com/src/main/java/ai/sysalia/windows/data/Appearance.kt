package ai.sysalia.windows.data

/**
 * Theme preference. The value persists as a plain Prefs string via [name].
 */
enum class Appearance {
    LIGHT,
    DARK,
    SYSTEM,
    ;

    /** The effective dark-mode decision: forced themes win; everything else honors the OS flag. */
    fun isDark(systemDark: Boolean): Boolean = when (this) {
        LIGHT -> false
        DARK -> true
        SYSTEM -> systemDark
    }

    companion object {
        /**
         * Matching ignores case; null or unrecognized stored values fall back to LIGHT, not
         * SYSTEM.
         */
        fun fromRaw(raw: String?): Appearance =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: LIGHT
    }
}
