/*
 * Models the three theme choices and resolves each one to dark or light.
 */
package ai.sysalia.windows.data

enum class Appearance {
    LIGHT,
    DARK,
    SYSTEM,
    ;

    fun isDark(systemDark: Boolean): Boolean = when (this) {
        LIGHT -> false
        DARK -> true
        SYSTEM -> systemDark
    }

    companion object {
        fun fromRaw(raw: String?): Appearance =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: LIGHT
    }
}
