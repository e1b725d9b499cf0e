package com.telrivio.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Splits transcripts into token-budgeted chunks with surrounding context, validates processed
 * chunks and boundary repairs, and merges processed chunks back into paragraphs.
 */
object TranscriptChunker {
    data class Parameters(
        val targetTokens: Int = 950,
        val maxTokens: Int = 1_200,
        val minTokens: Int = 475,
        val contextTokens: Int = 95
    ) {
        companion object {
            val DEFAULT = Parameters()
        }
    }

    data class Chunk(
        val index: Int,
        val coreText: String,
        val previousContext: String,
        val nextContext: String,
        val startsMidThought: Boolean,
        val endsMidThought: Boolean
    )

    data class ChunkValidation(
        val accepted: Boolean,
        val ratio: Double,
        val issues: List<String>
    )

    data class BoundaryWindow(
        val index: Int,
        val left: String,
        val right: String,
        val leftStart: Int,
        val rightEnd: Int
    )

    data class BoundaryRepairValidation(
        val accepted: Boolean,
        val ratio: Double,
        val retainedContentRatio: Double,
        val issues: List<String>
    )

    /**
     * Rounds up: 5 characters give 2 tokens, an empty string gives 0.
     */
    fun estimatedTranscriptTokens(text: String): Int = (text.length + 3) / 4

    internal fun approxTokens(text: String): Int = tokensForWordCount(tokens(text).size)

    /**
     * Roughly 0.75 words per token, rounded, and never below 1: 3 words give 4 tokens, 0 words
     * give 1.
     */
    internal fun tokensForWordCount(count: Int): Int = max(1, (count / 0.75).roundToInt())

    fun chunk(text: String, parameters: Parameters = Parameters.DEFAULT): List<Chunk> {
        val words = tokens(text)
        if (words.isEmpty()) return emptyList()
        val chunks = mutableListOf<Chunk>()
        var start = 0
        while (start < words.size) {
            val hardEnd = advance(words, start, parameters.maxTokens)
            // When the rest fits under maxTokens, it all becomes the final chunk, even if that is
            // below minTokens.
            val end = if (hardEnd >= words.size) words.size else {
                val lower = advance(words, start, parameters.minTokens)
                val target = advance(words, start, parameters.targetTokens)
                chooseBoundary(words, start, lower, hardEnd, target)
            }
            val previousStart = retreat(words, start, parameters.contextTokens)
            val nextEnd = advance(words, end, parameters.contextTokens)
            chunks += Chunk(
                index = chunks.size,
                coreText = words.subList(start, end).joinToString(" "),
                previousContext = words.subList(previousStart, start).joinToString(" "),
                nextContext = words.subList(end, nextEnd).joinToString(" "),
                startsMidThought = start > 0 && !isStrongBoundary(words, start),
                endsMidThought = end < words.size && !isStrongBoundary(words, end)
            )
            // Chunks never overlap; neighbouring text reaches the next step only as context. The
            // loop always moves forward because end > start.
            start = end
        }
        return chunks
    }

    /**
     * Returns the index just past the first word at which the estimate reaches the limit, so it
     * always takes at least one word when start is in range. For example, 950 tokens is reached
     * after 713 words, since 712 words estimate 949.
     */
    private fun advance(words: List<String>, start: Int, tokenLimit: Int): Int {
        var tokens = 0
        for (index in start until words.size) {
            tokens++
            if (tokensForWordCount(tokens) >= tokenLimit) return index + 1
        }
        return words.size
    }

    /**
     * Mirror of advance: returns the first index of the context before end. 95 tokens is reached
     * after 71 words.
     */
    private fun retreat(words: List<String>, end: Int, tokenLimit: Int): Int {
        var tokens = 0
        for (index in end - 1 downTo 0) {
            tokens++
            if (tokensForWordCount(tokens) >= tokenLimit) return index
        }
        return 0
    }

    private fun chooseBoundary(words: List<String>, start: Int, minEnd: Int, hardEnd: Int, targetEnd: Int): Int {
        var best = min(hardEnd, words.size)
        var bestScore = -Double.MAX_VALUE
        // Candidates run from minEnd to hardEnd but never to words.size, so a cut always leaves
        // words for another chunk. If the range is empty, best stays hardEnd, which is past start.
        for (end in max(start + 1, minEnd)..min(hardEnd, words.size - 1)) {
            val score = boundaryScore(words, end, targetEnd)
            // Strict comparison: on equal scores the earliest boundary wins.
            if (score > bestScore) {
                best = end
                bestScore = score
            }
        }
        return best
    }

    private fun boundaryScore(words: List<String>, end: Int, targetEnd: Int): Double {
        val previous = words[end - 1]
        val next = if (end < words.size) words[end] else ""
        val previousNorm = normalize(previous)
        val nextNorm = normalize(next)
        // Each word away from the target costs 0.08. A sentence end (+8) therefore still wins up
        // to 100 words from the target, and a weak end word (-10) outweighs a 125-word shift.
        var score = -abs(end - targetEnd) * 0.08
        if (hasSentenceEnd(previous)) score += 8.0
        if (previousNorm == "paragraph" || previousNorm == "break" || nextNorm in topicCues) score += 2.0
        if (previousNorm in weakEndWords) score -= 10.0
        if (nextNorm in connectorStartWords) score -= 5.0
        if (previous.endsWith(",")) score -= 3.0
        return score
    }

    private fun isStrongBoundary(words: List<String>, end: Int): Boolean {
        // The start and end of the transcript always count as clean boundaries.
        if (end <= 0 || end >= words.size) return true
        return hasSentenceEnd(words[end - 1])
    }

    fun validateChunk(rawCore: String, processed: String): ChunkValidation {
        // Accepted range is 0.78 to 1.35. A 100-word input (133 tokens) answered with 70 words (93
        // tokens) gives 0.70 and is rejected.
        val ratio = approxTokens(processed).toDouble() / max(1, approxTokens(rawCore))
        val issues = mutableListOf<String>()
        if (processed.trim().isEmpty()) issues += "empty output"
        if (ratio < 0.78) issues += "low output/input ratio"
        if (ratio > 1.35) issues += "high output/input ratio"
        if (hasStandaloneCommandLine(processed)) issues += "standalone command/filler line"
        return ChunkValidation(issues.isEmpty(), ratio, issues)
    }

    fun dedupOverlaps(chunks: List<String>, rawCores: List<String> = emptyList()): List<String> {
        // Blank chunks are dropped, but each kept chunk stays paired with the raw core at its
        // original index.
        val pairs = chunks.mapIndexedNotNull { index, chunk ->
            chunk.trim().takeIf(String::isNotEmpty)?.let { it to rawCores.getOrNull(index) }
        }
        if (pairs.isEmpty()) return emptyList()
        // Each following chunk is compared against everything kept so far.
        var base = pairs.first().first
        val output = arrayListOf(base)
        for ((next, rawNext) in pairs.drop(1)) {
            val stripped = strippedOfOverlap(base, next, rawNext)
            if (stripped.trim().isNotEmpty()) {
                output += stripped
                // Base grows with every kept chunk, so later chunks are checked against the
                // accumulated tail.
                base = "$base\n\n$stripped"
            }
        }
        return output
    }

    fun finalizeMerge(chunks: List<String>, rawTranscript: String = ""): String {
        val cleaned = chunks.map(String::trim).filter(String::isNotEmpty)
        if (cleaned.isEmpty()) return ""
        val protectedStarts = protectedParagraphStarts(rawTranscript)
        return normalizeMergedParagraphs(collapseBlankRuns(cleaned.joinToString("\n\n")), protectedStarts)
    }

    internal fun protectedParagraphStarts(raw: String): Set<String> {
        if (raw.isEmpty()) return emptySet()
        val words = normalizedWords(raw)
        val starts = HashSet<String>()
        var index = 0
        while (index < words.size - 1) {
            if (words[index] == "new" && words[index + 1] == "paragraph") {
                val start = index + 2
                val fingerprint = words.subList(start, min(start + 3, words.size)).joinToString(" ")
                if (fingerprint.isNotEmpty()) starts += fingerprint
                // Continues after "new paragraph", so consecutive markers are each recorded.
                index = start
            } else {
                index++
            }
        }
        return starts
    }

    internal fun startsProtected(paragraph: String, protectedStarts: Set<String>): Boolean {
        if (protectedStarts.isEmpty()) return false
        val words = normalizedWords(paragraph)
        if (words.isEmpty()) return false
        // Prefixes of 3, 2 and 1 words are tried because a fingerprint near the end of the
        // transcript can be shorter than 3 words.
        return (min(3, words.size) downTo 1).any { count ->
            protectedStarts.contains(words.take(count).joinToString(" "))
        }
    }

    internal fun strippedOfOverlap(base: String, next: String, rawNext: String? = null): String {
        val baseWords = normalizedWords(base)
        val nextWords = normalizedWords(next)
        var overlap = 0
        // Tries the longest overlap first, from 24 words down to 3. Shorter repeats are never
        // treated as overlap.
        for (size in min(24, min(baseWords.size, nextWords.size)) downTo 3) {
            if (baseWords.takeLast(size) == nextWords.take(size)) {
                overlap = size
                break
            }
        }
        // If the raw chunk itself opens with the overlapping words, they are not a duplicate.
        if (overlap > 0 && rawNext != null && normalizedWords(rawNext).take(overlap) == nextWords.take(overlap)) {
            return next
        }
        val openingWords = normalizedWords(firstSentence(next)).size
        // An exact overlap is cut only when it covers the whole first sentence or is at least 8
        // words long. Anything shorter goes to the fuzzy check.
        if (overlap > 0 && ((openingWords > 0 && overlap >= openingWords) || overlap >= 8)) {
            return dropFirstWords(next, overlap)
        }
        return dropFuzzyDuplicateOpening(base, next)
    }

    /**
     * Drops the first sentence of [next] when it has 4 to 18 words, at least three content words,
     * and its content words largely repeat one of the last three sentences of [base].
     * Only the recognizable opener is removed.
     */
    internal fun dropFuzzyDuplicateOpening(base: String, next: String): String {
        val opening = firstSentence(next)
        if (opening.isEmpty()) return next
        val openingWords = normalizedWords(opening)
        if (openingWords.size < 4 || openingWords.size > 18) return next
        val openingContent = contentWords(opening).toSet()
        if (openingContent.size < 3) return next
        for (previous in tailSentences(base, 3)) {
            val previousContent = contentWords(previous).toSet()
            if (previousContent.size < 4) continue
            val intersection = openingContent.intersect(previousContent).size
            val containment = intersection.toDouble() / max(1, openingContent.size)
            val jaccard = intersection.toDouble() / max(1, (openingContent union previousContent).size)
            // Example: 5 opening content words, 4 of them shared with a 6-word sentence, gives
            // containment 0.8 and Jaccard 4/7 = 0.57, so the opener is dropped.
            if (containment >= 0.86 || (containment >= 0.72 && jaccard >= 0.45)) {
                // firstSentence works on the left-trimmed text, so the cut is measured on the same
                // trimmed string.
                return next.trimStart().drop(min(opening.length, next.trimStart().length)).trimStart()
            }
        }
        return next
    }

    internal fun normalizeMergedParagraphs(
        text: String,
        protectedStarts: Set<String> = emptySet()
    ): String {
        // Command lines are dropped; short paragraphs are joined onto a short predecessor unless
        // they start a protected paragraph.
        var merged = paragraphs(text).fold(mutableListOf<String>()) { output, paragraph ->
            if (isCommandTokenLine(paragraph)) return@fold output
            val last = output.lastOrNull()
            // Once the accumulated last paragraph reaches 28 words, it stops absorbing followers.
            if (last != null &&
                tokens(last).size < 28 &&
                tokens(paragraph).size < 45 &&
                !startsProtected(paragraph, protectedStarts)) {
                output[output.lastIndex] = "${last.trimEnd()} ${paragraph.trimStart()}"
            } else {
                output += paragraph
            }
            output
        }
        merged = mergeToParagraphBudget(merged, protectedStarts)
        return merged.joinToString("\n\n").trim()
    }

    private fun mergeToParagraphBudget(
        paragraphs: MutableList<String>,
        protectedStarts: Set<String> = emptySet()
    ): MutableList<String> {
        // A text with no words is returned unchanged.
        val totalWords = paragraphs.sumOf { wordCount(it) }.takeIf { it >= 1 } ?: return paragraphs
        // The paragraph cap is 9 up to 900 words, 16 up to 1,800 words, and 24 above that.
        val cap = when {
            totalWords <= 900 -> 9
            totalWords <= 1_800 -> 16
            else -> 24
        }
        val merged = paragraphs.toMutableList()
        // Stops early when no pair is 150 words or less without a protected right side, so the
        // result can stay above the cap.
        while (merged.size > cap) {
            var bestIndex = -1
            var bestScore = Int.MAX_VALUE
            for (index in 0 until merged.size - 1) {
                // Protected paragraph starts are never merged into their predecessor.
                if (startsProtected(merged[index + 1], protectedStarts)) continue
                val combined = tokens(merged[index]).size + tokens(merged[index + 1]).size
                if (combined > 150) continue
                // Ending a sentence adds 10, so seams that stop mid-sentence are merged first. For
                // example, 40+30 words ending a sentence scores 80, so 50+25 words without one
                // (75) is merged instead.
                val score = combined + if (hasSentenceEnd(merged[index].trimEnd())) 10 else 0
                if (score < bestScore) {
                    bestScore = score
                    bestIndex = index
                }
            }
            if (bestIndex < 0) break
            merged[bestIndex] = "${merged[bestIndex].trimEnd()} ${merged[bestIndex + 1].trimStart()}"
            merged.removeAt(bestIndex + 1)
        }
        return merged
    }

    fun boundaryWindows(chunks: List<String>, windowWords: Int = 30): List<BoundaryWindow> {
        if (chunks.size < 2) return emptyList()
        // The window shrinks to half the shortest chunk, but never below 5 words. For example, a
        // 20-word chunk with windowWords 30 gives 10.
        val limit = max(5, min(windowWords, chunks.minOf { wordCount(it) } / 2))
        return (0 until chunks.size - 1).mapNotNull { index ->
            val (left, leftStart) = tailWordWindow(chunks[index], limit)
            val (right, rightEnd) = headWordWindow(chunks[index + 1], limit)
            if (left.trim().isEmpty() || right.trim().isEmpty()) {
                null
            } else {
                BoundaryWindow(index, left, right, leftStart, rightEnd)
            }
        }
    }

    /**
     * A seam needs repair when the left side ends on a weak word, the right side starts on a weak
     * word, or the left side does not end a sentence.
     */
    fun needsRepair(window: BoundaryWindow): Boolean {
        val left = normalizedWords(window.left)
        val right = normalizedWords(window.right)
        val leftLast = left.lastOrNull() ?: return false
        val rightFirst = right.firstOrNull() ?: return false
        return leftLast in boundaryWeakEndWords ||
            rightFirst in boundaryWeakStartWords ||
            !hasSentenceEnd(window.left.trim())
    }

    fun applyBoundaryRepairs(
        chunks: List<String>,
        repairs: Map<Int, String>,
        windowWords: Int = 30
    ): List<String> {
        val output = chunks.toMutableList()
        // Process from later to earlier so that replacements of differing lengths cannot
        // invalidate the saved offsets for earlier windows.
        for (window in boundaryWindows(output, windowWords).asReversed()) {
            val repair = repairs[window.index]?.trim().orEmpty()
            if (repair.isEmpty() || !validateBoundaryRepair(window.left, window.right, repair).accepted) continue
            val left = output[window.index].take(window.leftStart).trimEnd()
            val right = output[window.index + 1].drop(window.rightEnd).trimStart()
            output[window.index] = joinTextParts(left, repair)
            // The repair now holds both sides of the seam, so the right chunk keeps only what
            // follows the window. It may end up empty.
            output[window.index + 1] = right
        }
        return output
    }

    fun validateBoundaryRepair(left: String, right: String, repair: String): BoundaryRepairValidation {
        val source = "$left $right"
        val ratio = approxTokens(repair).toDouble() / max(1, approxTokens(source))
        val inputContent = contentWords(source).toSet()
        val repairContent = contentWords(repair).toSet()
        val retainedRatio = inputContent.intersect(repairContent).size.toDouble() / max(1, inputContent.size)
        val issues = mutableListOf<String>()
        if (repair.trim().isEmpty()) issues += "empty boundary repair output"
        if (ratio < 0.45) issues += "low boundary output/input ratio"
        if (ratio > 1.45) issues += "high boundary output/input ratio"
        if (retainedRatio < 0.62) issues += "low retained boundary content ratio"
        val lower = repair.lowercase()
        val sourceLower = source.lowercase()
        // Meta phrases count only when the source text did not already contain them.
        if (boundaryMetaPhrases.any { it in lower && it !in sourceLower }) {
            issues += "boundary repair leaked prompt/meta text"
        }
        // A "here is" or "here's" opening is flagged even if the source contains it.
        if (lower.trimStart().startsWith("here is ") || lower.trimStart().startsWith("here's ")) {
            issues += "boundary repair leaked prompt/meta text"
        }
        if ("..." in repair && "..." !in source) issues += "boundary repair omitted text with ellipsis"
        if (hasStandaloneCommandLine(repair)) issues += "standalone command/filler line"
        return BoundaryRepairValidation(
            accepted = issues.isEmpty(),
            ratio = ratio,
            retainedContentRatio = retainedRatio,
            issues = issues
        )
    }

    internal fun tailWordWindow(text: String, wordLimit: Int = 30): Pair<String, Int> {
        tailSentenceWindow(text, wordLimit)?.let { return it }
        val ranges = tokenCharRanges(text)
        // With no words, the offset is text.length, so take(leftStart) keeps the whole chunk.
        if (ranges.isEmpty()) return "" to text.length
        if (ranges.size <= wordLimit) return text.trim() to 0
        val start = ranges[ranges.size - wordLimit].start
        return text.substring(start).trim() to start
    }

    internal fun headWordWindow(text: String, wordLimit: Int = 30): Pair<String, Int> {
        headSentenceWindow(text, wordLimit)?.let { return it }
        val ranges = tokenCharRanges(text)
        if (ranges.isEmpty()) return "" to 0
        if (ranges.size <= wordLimit) return text.trim() to text.length
        val end = ranges[wordLimit - 1].end
        return text.substring(0, end).trim() to end
    }

    private fun tailSentenceWindow(text: String, wordLimit: Int): Pair<String, Int>? {
        val spans = sentenceSpans(text)
        val current = spans.lastOrNull() ?: return null
        // Sentence windows may reach 45 words even when wordLimit is smaller.
        val maximum = max(wordLimit, 45)
        val currentWords = wordCount(text.substring(current.start, current.end))
        if (currentWords in 4..maximum) return text.substring(current.start, current.end).trim() to current.start
        if (currentWords < 4 && spans.size > 1) {
            val start = spans[spans.lastIndex - 1].start
            if (wordCount(text.substring(start, current.end)) <= maximum) return text.substring(start, current.end).trim() to start
        }
        return null
    }

    private fun headSentenceWindow(text: String, wordLimit: Int): Pair<String, Int>? {
        val spans = sentenceSpans(text)
        val current = spans.firstOrNull() ?: return null
        val maximum = max(wordLimit, 45)
        val currentWords = wordCount(text.substring(current.start, current.end))
        if (currentWords in 4..maximum) return text.substring(current.start, current.end).trim() to current.end
        // An unterminated first span is used whole at up to the maximum, even under 4 words.
        if (!current.complete && currentWords <= maximum) return text.substring(current.start, current.end).trim() to current.end
        // A short first sentence is joined with the second only when the second one is complete.
        if (currentWords < 4 && spans.size > 1 && spans[1].complete && wordCount(text.substring(current.start, spans[1].end)) <= maximum) {
            return text.substring(current.start, spans[1].end).trim() to spans[1].end
        }
        return null
    }

    internal fun tokens(text: String): List<String> = tokenCharRanges(text).map { text.substring(it.start, it.end) }

    internal fun wordCount(text: String): Int = tokenCharRanges(text).size

    private fun tokenCharRanges(text: String): List<CharSpan> {
        val ranges = mutableListOf<CharSpan>()
        var index = 0
        while (index < text.length) {
            while (index < text.length && text[index].isWhitespace()) index++
            val start = index
            while (index < text.length && !text[index].isWhitespace()) index++
            if (index > start) ranges += CharSpan(start, index)
        }
        return ranges
    }

    /**
     * Keeps only ASCII letters, digits and apostrophes. Tokens made only of punctuation become
     * empty and are filtered out by normalizedWords.
     */
    internal fun normalize(word: String): String =
        word.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '\'' }

    internal fun normalizedWords(text: String): List<String> =
        tokens(text).map(::normalize).filter(String::isNotEmpty)

    /**
     * Also drops any word of two letters or fewer.
     */
    internal fun contentWords(text: String): List<String> =
        normalizedWords(text).filterNot { it in fuzzyStopwords || it.length <= 2 }

    internal fun hasSentenceEnd(text: String): Boolean {
        // Looks past one closing quote or bracket: `done."` counts as a sentence end.
        val withoutClose = if (text.isNotEmpty() && text.last() in "\"')]") text.dropLast(1) else text
        return withoutClose.isNotEmpty() && withoutClose.last() in ".!?"
    }

    private fun sentenceSpans(text: String): List<SentenceSpan> {
        // Trailing whitespace is excluded, so a final ".", "!" or "?" still closes a sentence.
        val limit = text.indexOfLast { !it.isWhitespace() }.let { if (it < 0) 0 else it + 1 }
        if (limit == 0) return emptyList()
        val spans = mutableListOf<SentenceSpan>()
        var start = 0
        var index = 0
        while (index < limit) {
            if (text[index] !in ".!?") { index++; continue }
            // A sentence end is ".", "!" or "?", optionally followed by one closing quote or
            // bracket, then whitespace or the end of the text. "3.5" is not split. Spans include
            // their trailing whitespace and cover the text contiguously.
            var end = index + 1
            if (end < limit && text[end] in "\"')]") end++
            if (end < limit && !text[end].isWhitespace()) { index++; continue }
            while (end < limit && text[end].isWhitespace()) end++
            if (text.substring(start, end).isNotBlank()) spans += SentenceSpan(start, end, true)
            start = end
            index = end
        }
        if (start < limit && text.substring(start, limit).isNotBlank()) spans += SentenceSpan(start, limit, false)
        return spans
    }

    internal fun firstSentence(text: String): String {
        val stripped = text.trimStart()
        if (stripped.isEmpty()) return ""
        for (index in stripped.indices) {
            if (stripped[index] !in ".!?") continue
            var end = index + 1
            if (end < stripped.length && stripped[end] in "\"')]") end++
            if (end < stripped.length && !stripped[end].isWhitespace()) continue
            while (end < stripped.length && stripped[end].isWhitespace()) end++
            return stripped.substring(0, end).trim()
        }
        // With no sentence end, the whole text counts as an opener only up to 18 words. Otherwise
        // the empty result stops the fuzzy dedup.
        return if (tokens(stripped).size <= 18) stripped else ""
    }

    internal fun tailSentences(text: String, maximum: Int): List<String> {
        val trimmed = text.trim()
        return sentenceSpans(trimmed).takeLast(maximum).map { trimmed.substring(it.start, it.end).trim() }.filter(String::isNotEmpty)
    }

    internal fun dropFirstWords(text: String, count: Int): String {
        if (count <= 0) return text
        val ranges = tokenCharRanges(text)
        if (ranges.size <= count) return ""
        return text.substring(ranges[count].start).trimStart()
    }

    internal fun paragraphs(text: String): List<String> {
        val output = mutableListOf<String>()
        val buffer = mutableListOf<String>()
        for (line in text.trim().split("\n")) {
            if (line.isBlank()) {
                if (buffer.isNotEmpty()) {
                    output += buffer.joinToString("\n").trim()
                    buffer.clear()
                }
            } else {
                buffer += line
            }
        }
        if (buffer.isNotEmpty()) output += buffer.joinToString("\n").trim()
        return output.filter(String::isNotEmpty)
    }

    internal fun isCommandTokenLine(text: String): Boolean {
        // Matches only a line that is nothing but the command, with an optional trailing period:
        // "Um." matches, "Um," does not.
        val token = text.trim().lowercase().let { if (it.endsWith(".")) it.dropLast(1) else it }
        return token in commandTokenLines
    }

    internal fun hasStandaloneCommandLine(text: String): Boolean = text.split("\n").any(::isCommandTokenLine)

    private fun collapseBlankRuns(text: String): String {
        val out = mutableListOf<String>()
        var blanks = 0
        // Trailing spaces and tabs are stripped so that whitespace-only lines count as blank. At
        // most one blank line is kept in a row.
        for (line in text.split("\n").map { it.trimEnd(' ', '\t') }) {
            if (line.isEmpty()) {
                if (++blanks <= 1) out += line
            } else {
                blanks = 0
                out += line
            }
        }
        return out.joinToString("\n").trim()
    }

    internal fun joinTextParts(left: String, right: String): String {
        if (left.isEmpty()) return right.trim()
        if (right.isEmpty()) return left.trim()
        return left.trimEnd() + (if (left.endsWith("\n") || left.endsWith(" ")) "" else " ") + right.trim()
    }

    private data class CharSpan(val start: Int, val end: Int)
    private data class SentenceSpan(val start: Int, val end: Int, val complete: Boolean)

    internal val weakEndWords = setOf("and", "but", "or", "because", "so", "that", "which", "who", "when", "where", "while", "if", "then", "to", "for", "with", "without", "about", "of", "in", "on", "at", "the", "a", "an", "my", "your", "their", "our")
    private val topicCues = setOf("also", "another", "second", "third", "finally", "privacy", "from", "for", "one", "the", "so")
    private val connectorStartWords = setOf("and", "but", "or")
    internal val boundaryWeakEndWords = setOf("and", "but", "or", "because", "so", "that", "which", "who", "when", "where", "while", "if", "then", "to", "into", "for", "with", "without", "about", "of", "in", "on", "at", "the", "a", "an")
    internal val boundaryWeakStartWords = setOf("and", "but", "because", "so", "that", "which", "who", "when", "where", "while")
    private val fuzzyStopwords = setOf("a", "an", "and", "are", "as", "be", "but", "by", "for", "from", "if", "in", "into", "is", "it", "its", "of", "on", "or", "should", "that", "the", "their", "this", "to", "with")
    private val boundaryMetaPhrases = listOf("previous chunk", "next chunk", "revised boundary", "boundary repair")
    private val commandTokenLines = setOf("new paragraph", "quote", "end quote", "um", "uh")
}
