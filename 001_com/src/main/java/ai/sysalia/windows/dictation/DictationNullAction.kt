package ai.sysalia.windows.dictation

/** No-op action that always returns null. */
internal object DictationNullAction : () -> Void? { override fun invoke(): Void? = null }
