package com.telrivio.core

/** Transcript-only instructions for LLM cleanup. No app/user/document context. */
internal object CleanupPrompt {
    internal val stubBody: String =
        "You are the transcript cleanup layer in a voice dictation product. Fix punctuation, capitalization, and spacing, remove filler, and keep the user's exact wording. Return only the cleaned text."

    // The formatting mode does not change the prompt.
    fun system(mode: FormattingMode): String = stubBody

    val system: String
        get() = system(FormattingMode.POLISHED)

    /**
     * Hints are accepted but ignored; only the raw transcript is sent.
     */
    fun userMessage(rawTranscript: String, hints: List<CleanupHint>): String =
        "Raw transcript:\n$rawTranscript"

    fun hasEditingCommand(text: String): Boolean {
        // Plain substring match with no word boundaries, so triggers also match inside longer
        // words.
        val lower = text.lowercase()
        return commandTriggers.any { lower.contains(it) }
    }

    private val commandTriggers = listOf(
        "scratch that", "delete that", "cancel that", "ignore that", "never mind",
        "scratch all that", "start over", "no wait", "i mean", "repeat that"
    )
    /**
     * Three or more standalone letters, each joined by one or two of hyphen, dot, comma or space,
     * e.g. "J O H N" or "A.B.C".
     */
    private val spelledRunPattern = Regex("(?<![A-Za-z0-9_])(?:[A-Za-z][-., ]{1,2}){2,}[A-Za-z](?![A-Za-z0-9_])")

    fun containsSpelledRun(text: String): Boolean = spelledRunPattern.containsMatchIn(text)

    /**
     * The LLM is skipped only for transcripts of three words or fewer with no editing command and
     * no spelled run.
     */
    fun shouldSkipLLM(rawTranscript: String): Boolean {
        if (hasEditingCommand(rawTranscript)) return false
        if (containsSpelledRun(rawTranscript)) return false
        return Tokenizer.words(rawTranscript).size <= 3
    }
}
