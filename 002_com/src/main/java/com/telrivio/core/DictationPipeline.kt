/*
 * Turns a recorded take into a flow of pipeline events, and gives a one-shot cleanup preview of
 * raw text. run only wraps runTake in a cold flow. previewCleanup filters its input, builds
 * dictionary hints by language, and may skip the cloud for trivial English text. Otherwise it
 * sends one streamed enhancement request under a deadline and maps every outcome to a
 * PreviewCleanupResult. The companion's language-code helpers decide which hints apply and which
 * language a chunk is keyed on.
 */
package com.telrivio.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException

class DictationPipeline(
    private val transcriber: TranscriptionProvider,
    private val enhancer: EnhancementProvider,
    private val applier: DictionaryApplier = DictionaryApplier(),
    private val transcriptionRetries: Int = 1,
    private val cleanupHostResolver: (() -> CleanupHost)? = null,
) {
    /**
     * Every argument is passed straight to runTake, which needs them in its own order, so a new
     * parameter must be threaded through both places.
     */
    fun run(
        audioWav: ByteArray,
        snapshot: DictionarySnapshot,
        lastPartial: String = "",
        mode: FormattingMode = FormattingMode.POLISHED,
        transcriptionEngine: TranscriptionEngine = TranscriptionEngine.GROQ,
        enhanceEnabled: Boolean = true,
        context: DestinationContext? = null,
        languages: List<String> = listOf("en"),
        romanize: Boolean = false,
        takeContext: AsrTakeContext? = null,
        timingTrace: TakeTimingTrace? = null,
        durableCheckpointSink: DurableAsrCheckpointSink? = null,
        operationPrefix: String = "short",
        manualRetryGeneration: Int = 0,
        takeId: String? = null,
    ): Flow<PipelineEvent> = flow {
        // Runs inside the flow builder, so no work starts until the flow is collected, and each
        // new collection runs the whole take again.
        runTake(
            takeContext, takeId, timingTrace, durableCheckpointSink, operationPrefix, manualRetryGeneration,
            audioWav, snapshot, lastPartial, transcriptionEngine, languages, romanize, enhanceEnabled, mode, context,
        )
    }

    companion object {
        /**
         * Language-code predicates. Codes are trimmed, lowercased and have '_' replaced
         * by '-'; code families are compared, never exact strings. An empty code counts
         * as English.
         */
        fun isEnglishLang(code: String): Boolean {
            // "EN_us" normalizes to "en-us" and counts as English, but "eng" does not.
            val norm = code.trim().lowercase().replace('_', '-')
            return norm.isEmpty() || norm == "en" || norm == "english" ||
                norm.startsWith("en-")
        }

        fun isCJK(code: String): Boolean {
            val norm = code.trim().lowercase().replace('_', '-')
            // "zh_Hant" becomes "zh-hant" and matches; a code such as "zhx" does not, because the
            // prefix check needs the hyphen.
            return norm == "zh" || norm.startsWith("zh-") ||
                norm == "ja" || norm.startsWith("ja-") ||
                norm == "ko" || norm.startsWith("ko-")
        }

        /** Family membership in a set of language settings ("en" or "en,ar"). */
        fun setContains(set: List<String>, code: String): Boolean {
            val needle = code.trim().lowercase().replace('_', '-')
            // English matches by family, so "en-GB" is found in ["en"]; other codes need an exact
            // normalized match, so "pt-BR" is not found in ["pt"].
            return if (isEnglishLang(code)) {
                set.any { isEnglishLang(it) }
            } else {
                set.any { it.trim().lowercase().replace('_', '-') == needle }
            }
        }

        /**
         * Any English member makes "en" the primary; otherwise the first listed,
         * defaulting to "en" for an empty set.
         */
        fun setPrimary(set: List<String>): String =
            if (set.any { isEnglishLang(it) }) "en" else set.firstOrNull() ?: "en"

        /** A 1-2 token span containing at least one token that is not a real word. */
        fun eligibleSpecSpan(span: String): Boolean {
            val toks = Tokenizer.words(span)
            // For example, a three-token span is never eligible, even if all of its words are
            // unknown.
            return toks.size in 1..2 && toks.any { !WordOracle.isRealWord(it) }
        }

        /**
         * The language to key a chunk's speculation on. One preference → that language;
         * several → the Whisper code of the detected language, or the set's primary when
         * the detected language is not in the set. Empty when the detected language has
         * no Whisper code.
         */
        fun resolveChunkedLanguage(languages: List<String>, detected: String?): String {
            // A single preference wins outright, even when detection reports a different language,
            // and it is returned without normalization.
            if (languages.size == 1) return languages[0]
            val detectedLanguage = DictationLanguages.whisperLangCode(detected.orEmpty())
            // A detected value with no Whisper code yields "" before the set is consulted.
            if (detectedLanguage.isEmpty()) return ""
            // An empty preference list accepts whatever was detected. For ["en","ar"] with
            // detected French, the result falls back to "en".
            return if (languages.isEmpty() || setContains(languages, detectedLanguage)) {
                detectedLanguage
            } else {
                setPrimary(languages)
            }
        }
    }
}
