/*
 * Builds the messages for the LLM cleanup call and decides when that call can be skipped. The
 * system prompt is one fixed text and the user message wraps the raw transcript. shouldSkipLLM
 * combines the command check, the spelled-run check and the word count.
 */
package com.telrivio.core

object CleanupPrompt {
    // Minimal system prompt for transcript cleanup.
    internal val stubBody: String =
        "You are the transcript cleanup layer in a voice dictation product. " +
            "Fix punctuation, capitalization, and spacing, remove filler, and keep the user's exact wording. " +
            "Return only the cleaned text."

    /**
     * The mode is not read, so every FormattingMode gets the same stubBody text.
     */
    fun system(mode: FormattingMode): String = stubBody

    /**
     * Property form of the system prompt. Identical value to
     * `system(FormattingMode.POLISHED)`.
     */
    val system: String
        get() = system(FormattingMode.POLISHED)

    /**
     * The result is the label line, a newline, then the transcript verbatim. An empty transcript
     * leaves just the label and the newline.
     */
    fun userMessage(rawTranscript: String, hints: List<CleanupHint>): String {
        // Hints are not included in the message.
        return "Raw transcript:\n$rawTranscript"
    }

    /**
     * Spoken editing and punctuation command phrases. Matched as plain
     * substrings of the lowercased transcript.
     */
    private val commandTriggers: List<String> = listOf(
        "scratch that",
        "delete that",
        "cancel that",
        "ignore that",
        "never mind",
        "scratch all that",
        "start over",
        "no wait",
        "i mean",
        "repeat that",
        "delete all that",
        "forget all that",
        "new paragraph",
        "quote",
        "end quote",
        "period",
        "comma",
        "question mark",
        "colon",
        "semicolon",
    )

    fun hasEditingCommand(text: String): Boolean {
        // Lowercasing makes the match case-insensitive, so "Scratch That" hits, since every
        // trigger is written in lowercase.
        val lower = text.lowercase()
        // This is a plain substring search, so words that contain a trigger also count: "periodic"
        // matches "period" and "commas" matches "comma".
        return commandTriggers.any { lower.contains(it) }
    }

    /**
     * Detects spelled-out letter runs: three or more single letters joined
     * by one or two of `-`, `.`, `,` or space, such as `B-L-Y-S-K` or `V-I-P`.
     */
    private val spelledRunPattern = Regex(
        """(?<![A-Za-z0-9_])(?:[A-Za-z][-., ]{1,2}){2,}[A-Za-z](?![A-Za-z0-9_])"""
    )

    /**
     * "V-I-P" and "a, b, c" match, but "A B" has too few letters. "ab-c-d" fails because the
     * lookbehind blocks a match starting at b, and a is followed by a letter rather than a
     * separator.
     */
    fun containsSpelledRun(text: String): Boolean = spelledRunPattern.containsMatchIn(text)

    /**
     * True when the LLM cleanup can be skipped: the transcript is short and
     * contains neither an editing command nor a spelled-out run.
     */
    fun shouldSkipLLM(rawTranscript: String): Boolean =
        !hasEditingCommand(rawTranscript) &&
            !containsSpelledRun(rawTranscript) &&
            isShortUtterance(rawTranscript)

    /**
     * A transcript of three or fewer words, as counted by [Tokenizer.words].
     */
    fun isShortUtterance(rawTranscript: String): Boolean =
        Tokenizer.words(rawTranscript).size <= 3
}
