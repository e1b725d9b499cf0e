package ai.sysalia.windows.dictation

/**
 * A user-defined transform: a display [name] and an instruction [prompt].
 */
data class CustomTransform(
    val id: String,
    val name: String,
    val prompt: String,
    val sortOrder: Int,
) {
    companion object {
        /** Auto-apply ids for a custom transform are `custom:<uuid>`. */
        fun autoApplySettingId(id: String) = "$AUTO_APPLY_PREFIX$id"

        /** `custom:<uuid>` → the uuid, or null for anything else (built-in wire ids, empty). */
        fun parseAutoApplyId(settingId: String): String? {
            if (!settingId.startsWith(AUTO_APPLY_PREFIX)) return null
            // "custom:" with nothing or only spaces after it gives null, so a blank id never
            // matches a transform.
            return settingId.removePrefix(AUTO_APPLY_PREFIX).ifBlank { null }
        }

        const val AUTO_APPLY_PREFIX = "custom:"
    }
}
