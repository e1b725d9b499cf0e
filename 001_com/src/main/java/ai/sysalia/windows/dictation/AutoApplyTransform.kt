package ai.sysalia.windows.dictation

/**
 * Pure rules for auto-apply transform ids.
 * Server cleanup is always applied; this selects the OPTIONAL third stage for auto-paste
 * dictation — a built-in transform (polish / promptEngineer) or a user custom transform by id.
 * Both resolvers return null for unknown / stale / unsigned-in input → plain cleanup.
 */
object AutoApplyTransform {

    /** Auto-apply ids accepted verbatim as the wire id; everything else is plain cleanup. */
    fun wireId(settingId: String, signedIn: Boolean): String? {
        // Signed-out users always get plain cleanup, whatever id is stored.
        if (!signedIn) return null
        return when (settingId) {
            "polish", "promptEngineer" -> settingId
            else -> null
        }
    }

    /** Map a persisted auto-apply id to a resolved action. A `custom:<uuid>` reference is looked up
     *  in [customs]; otherwise a built-in wire id is used. Unknown / stale ref / unsigned-in → null. */
    fun resolve(settingId: String, signedIn: Boolean, customs: List<CustomTransform>): TransformAction? {
        if (!signedIn) return null
        // Custom references are checked first; a `custom:` id whose transform is gone returns null
        // instead of falling through to the built-ins.
        CustomTransform.parseAutoApplyId(settingId)?.let { id ->
            val custom = customs.firstOrNull { it.id == id } ?: return null
            return TransformAction.Custom(custom)
        }
        // wireId only passes "polish" or "promptEngineer", so the else branch below never changes
        // the result.
        val wire = wireId(settingId, signedIn) ?: return null
        val builtin = when (wire) {
            "polish" -> SelectionTransform.Polish
            "promptEngineer" -> SelectionTransform.PromptEngineer
            else -> return null
        }
        return TransformAction.Builtin(builtin)
    }
}
