package com.telrivio.core

/**
 * Suppresses text that Whisper produces from silence or noise instead of speech:
 *
 *  1. Canned outros and sign-offs ("thanks for watching", "please subscribe"),
 *     also when several of them are stitched together.
 *  2. Very short filler words emitted while the audio looks like non-speech.
 *  3. Segments with high no-speech probability and low confidence, or with the
 *     compression ratio of a repetition loop.
 *  4. Echoes of the prompt: segments made only of the prompt's carrier wording
 *     and its vocabulary terms, either flagged by no-speech signals or stamped
 *     with impossible timings.
 */
object HallucinationFilter {

    /** Outcome of [filtered]: the cleaned text (null when suppressed) plus the prompt terms found in echo segments. */
    data class FilterOutcome(
        val text: String?,
        val echoedPromptTerms: List<String> = emptyList(),
    )

    /**
     * Whole-cue canned hallucinations (normalized). A cue that is, once
     * normalized, exactly one of these is removed outright.
     */
    val cannedArtifacts: Set<String> =
        listOf(
            "thank you for watching",
            "thanks for watching",
            "thanks for watching the video",
            "thank you for watching this video",
            "please subscribe",
            "please like and subscribe",
            "like and subscribe",
            "subtitles by the amara.org community",
            "subtitles by the amara org community",
            "transcription by castingwords",
            "see you next time",
            "see you in the next video",
            "i'll see you in the next video",
        ).map(::normalize).toSet()

    /**
     * [cannedArtifacts] ordered longest first, so a longer phrase is removed
     * before any shorter phrase it contains.
     */
    val cannedArtifactsByLength: List<String> =
        cannedArtifacts.sortedByDescending { it.length }

    /** Words that may remain once canned phrases have been stripped from a segment. */
    val outroFillers =
        setOf(
            "and",
            "so",
            "much",
            "everyone",
            "all",
            "again",
            "soon",
            "bye",
            "goodbye",
            "thank",
            "thanks",
            "you",
        )

    /**
     * Very short words whisper leaks on noise. Real dictation can consist of
     * them too, so they only count when the audio itself looks like non-speech.
     */
    val suspectWords: Set<String> =
        listOf(
            "you",
            "the",
            "so",
            "i",
            "yeah",
            "bye",
            "okay",
            "ok",
            "uh",
            "um",
            "mm",
            "mhm",
            "hmm",
            "thanks",
            "thank you",
        ).map(::normalize).toSet()

    /**
     * noSpeechProb above this drops a segment unless it is long, confident and
     * not a remix of canned outros.
     */
    const val hardNoSpeech = 0.85

    /** Minimum word count for a segment above [hardNoSpeech] to be kept. */
    const val fluentSegmentWords = 9

    /** Slack past the clip end before a segment's end timestamp counts as fabricated. */
    const val echoEndOverrunSlackSeconds = 5.0

    /** Spans longer than this many seconds per word look fabricated even in-clip. */
    const val echoImplausibleSecondsPerWord = 2.5

    /** Implausible-span gate never applies to spans shorter than this. */
    const val echoImplausibleSpanFloorSeconds = 6.0

    /** noSpeechProb above this, together with a low avgLogprob, marks a hallucination. */
    const val comboNoSpeech = 0.6

    /** noSpeechProb above which a transcript made only of [suspectWords] is dropped. */
    const val suspectNoSpeech = 0.6

    /** avgLogprob below this marks a low-confidence segment. */
    const val gibberishLogprob = -1.0

    /**
     * A compression ratio above [repetitionCompression] together with a
     * noSpeechProb above [repetitionNoSpeech] marks a repetition loop.
     */
    const val repetitionCompression = 2.4
    const val repetitionNoSpeech = 0.5

    /**
     * Returns [raw] with hallucinated segments removed, or null when nothing
     * real remains.
     *
     * - Whole text is a canned phrase -> null.
     * - Text is at most two suspect words and any segment's no_speech is high -> null.
     * - Otherwise segments that [isSegmentHallucination] flags are dropped and
     *   the surviving segment texts are joined.
     */
    fun filtered(raw: String, segments: List<TranscriptSegment>): String? =
        filtered(raw, segments, promptTerms = emptyList(), audioDuration = null).text

    /**
     * Prompt-terms-aware entry point. [promptTerms] is the term list fed to this
     * capture's prompt; [audioDuration] is the capture length in seconds, or null
     * when unknown. A segment that echoes the prompt is dropped and the terms it
     * contains are reported; the first echo that contains [anchoredTerm] is kept
     * when it is otherwise real speech and [anchoredTerm] itself is not reported.
     */
    fun filtered(
        raw: String,
        segments: List<TranscriptSegment>,
        promptTerms: List<String>,
        audioDuration: Double? = null,
        anchoredTerm: String? = null,
    ): FilterOutcome {
        val norm = normalize(raw)
        // Text that is only punctuation or whitespace normalizes to empty and is suppressed.
        if (norm.isEmpty()) return FilterOutcome(null)
        if (norm in cannedArtifacts) return FilterOutcome(null)

        val words = norm.split(" ").filter { it.isNotEmpty() }.size
        if (words <= 2 && norm in suspectWords) {
            // A single segment above the threshold is enough to suppress the text. With no
            // segments the max is 0.0, so raw is kept.
            val maxNoSpeech = segments.maxOfOrNull { it.noSpeechProb } ?: 0.0
            return FilterOutcome(if (maxNoSpeech > suspectNoSpeech) null else raw)
        }

        // Without segments, only the whole-text checks above apply.
        if (segments.isEmpty()) return FilterOutcome(raw)
        val allowed = echoAllowedWords(promptTerms)
        val hallucinated = segments.map(::isSegmentHallucination)
        // This counts the segments not flagged by isSegmentHallucination. It decides whether the
        // stricter echo test applies below.
        val speechBearingCount = hallucinated.count { !it }
        var anchorConsumedForDistinctTerm = false
        val surviving = mutableListOf<TranscriptSegment>()
        val echoedTerms = mutableListOf<String>()
        for ((index, seg) in segments.withIndex()) {
            // A lone speech-bearing segment needs strong signals before it counts as an echo.
            val onlySpeechBearing = !hallucinated[index] && speechBearingCount == 1
            val echo =
                promptTerms.isNotEmpty() &&
                    (
                        isPromptEcho(seg, allowed, onlySpeechBearing) ||
                            (!onlySpeechBearing && isFabricatedSpanEcho(seg, allowed, audioDuration))
                        )
            if (echo) {
                if (anchoredTerm != null &&
                    !anchorConsumedForDistinctTerm &&
                    containsNormalizedTerm(seg.text, anchoredTerm)
                ) {
                    // Only the first echo that contains the anchored term takes this branch. Later
                    // echoes that contain it go through the general branch below, which reports
                    // every term, the anchored one included.
                    anchorConsumedForDistinctTerm = true
                    // Report only the other terms and keep the segment if it is real speech.
                    for (term in promptTerms) {
                        // The anchored term is compared as given, not normalized.
                        if (term != anchoredTerm && containsNormalizedTerm(seg.text, term) && term !in echoedTerms) {
                            echoedTerms.add(term)
                        }
                    }
                    // The echo is kept only when it is not flagged on its own. It is still skipped
                    // by the general echo handling.
                    if (!hallucinated[index]) surviving.add(seg)
                    continue
                }
                for (term in promptTerms) {
                    if (containsNormalizedTerm(seg.text, term) && term !in echoedTerms) {
                        echoedTerms.add(term)
                    }
                }
                continue
            }
            if (!hallucinated[index]) surviving.add(seg)
        }
        if (surviving.isEmpty()) return FilterOutcome(null, echoedTerms)
        // When every segment survived, raw is returned untouched, keeping its original spacing and
        // punctuation.
        if (surviving.size == segments.size) return FilterOutcome(raw, echoedTerms)
        // Segment texts are concatenated with no separator, so any spacing between them comes from
        // the texts themselves.
        val joined = surviving.joinToString("") { it.text }.trim()
        return FilterOutcome(
            if (normalize(joined).isEmpty()) null else joined,
            echoedTerms,
        )
    }

    /** True when [raw] should be suppressed. */
    fun isHallucination(raw: String, segments: List<TranscriptSegment>): Boolean =
        filtered(raw, segments) == null

    /** True when [seg] on its own looks like silence/noise mistaken for speech. */
    fun isSegmentHallucination(seg: TranscriptSegment): Boolean {
        val n = normalize(seg.text)
        if (n.isEmpty()) return true
        if (n in cannedArtifacts) return true

        val segWords = n.split(" ").filter { it.isNotEmpty() }.size
        val clean = seg.avgLogprob >= gibberishLogprob

        // Hard gate: above hardNoSpeech only long, confident segments that are
        // not stitched together from canned outros survive.
        if (seg.noSpeechProb > hardNoSpeech) {
            // Above the hard gate a segment is dropped unless it is confident and has at least 9
            // words. A segment that passes still goes through the checks below rather than being
            // kept here.
            if (!clean || segWords < fluentSegmentWords) return true
            if (isCannedOutroRemix(n)) return true
        }

        if (seg.noSpeechProb > comboNoSpeech && !clean) return true

        val repetitionFingerprint =
            seg.compressionRatio > repetitionCompression && seg.noSpeechProb > repetitionNoSpeech
        if (repetitionFingerprint) return true

        if (seg.noSpeechProb > suspectNoSpeech && segWords <= 2 && n in suspectWords) return true

        return false
    }

    /**
     * True when normalized text [n] contains at least one canned phrase and
     * nothing but [outroFillers] remains once all canned phrases are removed.
     */
    fun isCannedOutroRemix(n: String): Boolean {
        var rest = " $n "
        var removedAny = false
        // Phrases are tried longest first, so "thank you for watching this video" is removed whole
        // and never leaves "this video" behind. Padding the text with spaces makes only whole-word
        // runs match.
        for (phrase in cannedArtifactsByLength) {
            val needle = " $phrase "
            if (needle in rest) {
                removedAny = true
                // Each occurrence is replaced by a single space so that the separator it shared
                // with a neighbouring phrase survives. " thanks for watching thanks for watching "
                // first becomes " thanks for watching " and then " ", so back-to-back repeats are
                // all removed.
                while (needle in rest) rest = rest.replaceFirst(needle, " ")
            }
        }
        if (!removedAny) return false
        val stranded = rest.split(" ").filter { it.isNotEmpty() }
        // A remix with nothing left over passes, because all() on an empty list is true. For
        // example, "thank you for watching and see you next time bye" strands only "and" and
        // "bye".
        return stranded.all { it in outroFillers }
    }

    /** Word vocabulary a prompt echo may be composed of: the prompt's carrier words plus the words of its terms. */
    fun echoAllowedWords(promptTerms: List<String>): Set<String> {
        val allowed = hashSetOf<String>()
        // Carrier words come from this fixed phrase. If the prompt is worded differently, echoes
        // of that wording fail the composition check.
        allowed += normalize("The transcript may mention ").split(" ").filter { it.isNotEmpty() }
        allowed += "and"
        for (term in promptTerms) {
            // Words from all terms are pooled, so a segment that mixes words across terms still
            // counts as carrier-composed.
            for (word in normalize(term).split(" ")) if (word.isNotEmpty()) allowed += word
        }
        return allowed
    }

    /**
     * A prompt-echo segment: its no-speech signals look suspect AND it is
     * composed only of carrier/term words.
     *
     * With [requireStrongSignals] only strong evidence counts: high no_speech
     * with low confidence, or no_speech above [hardNoSpeech].
     */
    fun isPromptEcho(
        seg: TranscriptSegment,
        allowedWords: Set<String>,
        requireStrongSignals: Boolean = false,
    ): Boolean {
        val cleanFluent = seg.noSpeechProb > HallucinationFilter.comboNoSpeech && seg.avgLogprob < HallucinationFilter.gibberishLogprob
        val strong = cleanFluent || seg.noSpeechProb > hardNoSpeech
        val weak = seg.noSpeechProb > HallucinationFilter.repetitionNoSpeech && seg.avgLogprob < HallucinationFilter.gibberishLogprob
        // In normal mode, noSpeech 0.55 with avgLogprob -1.2 counts as suspect through the weak
        // rule. In strong mode it does not, because it is below both 0.6 and 0.85.
        val suspect = if (requireStrongSignals) strong else (seg.noSpeechProb > suspectNoSpeech || weak)
        if (!suspect) return false
        return isCarrierComposition(seg, allowedWords)
    }

    /** True when [seg] has words and all of them are in [allowedWords]. */
    fun isCarrierComposition(
        seg: TranscriptSegment,
        allowedWords: Set<String>,
    ): Boolean {
        val words = normalize(seg.text).split(" ").filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        return words.all { it in allowedWords }
    }

    /**
     * A carrier-composed segment whose timestamps are impossible for speech by
     * this capture's own clock: they extend past its end, or span implausibly
     * many seconds per word.
     */
    fun isFabricatedSpanEcho(
        seg: TranscriptSegment,
        allowedWords: Set<String>,
        audioDuration: Double?,
    ): Boolean {
        val start = seg.start ?: return false
        val end = seg.end ?: return false
        // Segments with missing or non-increasing timestamps are never judged by timing.
        if (end <= start) return false
        if (!isCarrierComposition(seg, allowedWords)) return false

        // When the duration is unknown or not positive, the overrun check is skipped. For a 10 s
        // clip, an end of 15.5 s is past the 15 s limit.
        if (audioDuration != null && audioDuration > 0.0 &&
            end > audioDuration + HallucinationFilter.echoEndOverrunSlackSeconds
        ) {
            return true
        }

        val wordCount = normalize(seg.text).split(" ").filter { it.isNotEmpty() }.size
        val span = end - start
        val allowance =
            HallucinationFilter.echoImplausibleSecondsPerWord *
                wordCount.toDouble()
        // The floor keeps short utterances from tripping this check. With 3 words the allowance is
        // 7.5 s, so an 8 s span counts as fabricated. With 1 word the allowance is 2.5 s, but the
        // span must still exceed 6 s.
        return span > maxOf(HallucinationFilter.echoImplausibleSpanFloorSeconds, allowance)
    }

    /** True when [term], normalized, appears as whole words in the normalized [segmentText]. */
    fun containsNormalizedTerm(
        segmentText: String,
        term: String,
    ): Boolean {
        val t = normalize(term)
        if (t.isEmpty()) return false
        // Padding with spaces restricts matches to whole words, so "cat" does not match
        // "category".
        return (" ${normalize(segmentText)} ").contains(" $t ")
    }

    /**
     * Map [text] to a whitespace-separated word sequence such that the same spoken
     * words yield the same sequence regardless of punctuation and case.
     */
    fun normalize(text: String): String {
        val lowered = text.lowercase()
        // Apostrophes and dots become spaces, so "i'll" becomes "i ll" and "amara.org" becomes
        // "amara org". Both canned variants collapse to one set entry. Tabs and newlines also
        // become spaces.
        val mapped = lowered.map { if (it.isLetterOrDigit() || it == ' ') it else ' ' }
        return mapped.joinToString("").split(" ").filter { it.isNotEmpty() }.joinToString(" ")
    }
}
