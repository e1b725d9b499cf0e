package com.telrivio.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Orchestrates cleaning a long transcript as several chunk calls and stitching the
 * results back together, returning the merged text as ONE transcript.
 *
 * It chunks the raw transcript, cleans chunks with bounded concurrency, validates each
 * output (retry once, keep the raw chunk on failure), de-overlaps and repairs the seams,
 * and returns a single merged string.
 */
class ChunkedCleanup(
    private val enhancer: EnhancementProvider,
    private val applier: DictionaryApplier,
    private val parameters: TranscriptChunker.Parameters = TranscriptChunker.Parameters.DEFAULT,
    private val maxConcurrentChunks: Int = 2,
    private val takeId: String? = null
) {
    /**
     * @param hints passed along with every chunk request.
     * @param scriptMode passed along with every chunk and boundary-repair request.
     */
    suspend fun run(
        raw: String,
        dict: UserDictionary,
        hints: List<CleanupHint>,
        mode: FormattingMode,
        context: DestinationContext? = null,
        language: String? = null,
        scriptMode: String? = null
    ): Outcome {
        val chunks = TranscriptChunker.chunk(raw, parameters)
        // Worker count is clamped to at least 1 and at most the chunk count, so
        // maxConcurrentChunks = 4 with 3 chunks starts 3 workers, and 0 still starts 1. With no
        // chunks, the single worker exits on its first index.
        val workers = maxConcurrentChunks.coerceAtLeast(1).coerceAtMost(maxOf(1, chunks.size))

        // Concurrent cleanup, bounded width. Results are stored by index so a later
        // chunk finishing first never reorders or interleaves the merged text.
        val results = arrayOfNulls<ChunkOutcome>(chunks.size)
        coroutineScope {
            val next = java.util.concurrent.atomic.AtomicInteger(0)
            repeat(workers) {
                launch {
                    while (true) {
                        ensureActive()
                        // The shared counter hands each index to exactly one worker, so every
                        // chunk is cleaned once regardless of which worker finishes first.
                        val i = next.getAndIncrement()
                        if (i >= chunks.size) break
                        results[i] = cleanChunkWithRetry(chunks[i], hints, mode, context, language, scriptMode)
                    }
                }
            }
        }
        // Cancellation propagates.
        coroutineContext.ensureActive()

        // Accumulate usage ACROSS all chunk calls (and boundary repairs below) so the
        // reported usage reflects the real multi-call spend.
        val totals = UsageTotals()
        var anyAccepted = false
        var anyRejected = false
        val merged = ArrayList<String>(chunks.size)
        chunks.forEachIndexed { index, chunk ->
            val outcome = results[index] ?: throw CancellationException("chunk $index never completed")
            outcome.usages.forEach { totals.add(it) }
            val accepted = outcome.accepted
            if (accepted != null) {
                anyAccepted = true
                merged.add(accepted)
            } else {
                anyRejected = true
                merged.add(chunk.coreText) // keep the raw chunk on failure / rejection
            }
        }

        // De-overlap adjacent chunks BEFORE boundary repair.
        val deduped = TranscriptChunker.dedupOverlaps(merged, chunks.map { it.coreText })

        // Boundary repair. Accumulate repair usage so the reported usage reflects every call.
        val repairs = HashMap<Int, String>()
        TranscriptChunker.boundaryWindows(deduped).forEach { w ->
            if (TranscriptChunker.needsRepair(w)) {
                coroutineContext.ensureActive() // honor cancellation between repair calls
                val request = EnhancementRequest(
                    rawTranscript = w.left + "\n\n" + w.right,
                    mode = mode,
                    boundaryRepair = BoundaryInfo(w.left, w.right),
                    language = language,
                    scriptMode = scriptMode,
                    takeId = takeId
                )
                // A failed repair leaves that seam as it was after de-overlap.
                collect(request)?.let { (text, usage) ->
                    totals.add(usage)
                    repairs[w.index] = text
                }
            }
        }

        val repaired = if (repairs.isEmpty()) {
            deduped
        } else {
            TranscriptChunker.applyBoundaryRepairs(deduped, repairs)
        }

        val finalText = TranscriptChunker.finalizeMerge(repaired, raw)
        // An empty merge falls back to raw but still reports the usage already spent.
        if (finalText.isEmpty()) {
            return Outcome(raw, totals.usage, usedLLM = false)
        }

        // Merge guard: if any chunk was rejected and the merged text collapsed below 80% of
        // the raw token count, return raw instead.
        if (anyRejected && TranscriptChunker.approxTokens(finalText)
                .toDouble() / maxOf(1, TranscriptChunker.approxTokens(raw)) < 0.80
        ) {
            // With raw at 1000 tokens and a merged text of 750, the ratio is 0.75 < 0.80, so raw
            // is returned. maxOf(1, …) keeps an empty raw from dividing by zero.
            return Outcome(raw, totals.usage, usedLLM = false)
        }
        // If every chunk was rejected but the length check passed, the merged text is returned
        // with usedLLM false.
        return Outcome(finalText, totals.usage, usedLLM = anyAccepted)
    }

    /** The merged text, the SUMMED usage across every chunk + repair call, and whether any
     *  chunk produced accepted LLM output. */
    data class Outcome(val text: String, val usage: EnhancementUsage?, val usedLLM: Boolean)

    /** Running sum of per-call usage so the result reflects the full multi-call spend. */
    private class UsageTotals {
        private var p = 0
        private var c = 0
        private var r = 0
        private var any = false
        fun add(u: EnhancementUsage?) {
            if (u == null) return
            any = true; p += u.promptTokens; c += u.completionTokens; r += u.reasoningTokens
        }
        /**
         * Null means no call reported usage, which is distinct from a real total of zero tokens.
         */
        val usage: EnhancementUsage? get() = if (any) EnhancementUsage(p, c, r) else null
    }

    /** Result of cleaning one chunk: the accepted text (or null), plus every call's usage. */
    private class ChunkOutcome(val accepted: String?, val usages: List<EnhancementUsage?>)

    /** Clean one chunk and validate it, retrying once in strict mode; accepted is null if both attempts fail. */
    private suspend fun cleanChunkWithRetry(
        chunk: TranscriptChunker.Chunk,
        hints: List<CleanupHint>,
        mode: FormattingMode,
        context: DestinationContext?,
        language: String?,
        scriptMode: String?
    ): ChunkOutcome {
        val usages = ArrayList<EnhancementUsage?>()
        /**
         * The relaxed attempt runs first and the strict one only if it fails. A successful first
         * attempt returns early, so at most two calls are made.
         */
        for (strict in listOf(false, true)) {
            val request = EnhancementRequest(
                rawTranscript = chunk.coreText,
                hints = hints,
                mode = mode,
                context = context,
                chunk = ChunkInfo(
                    index = chunk.index,
                    startsMidThought = chunk.startsMidThought,
                    endsMidThought = chunk.endsMidThought,
                    previousContext = chunk.previousContext,
                    nextContext = chunk.nextContext,
                    retry = strict
                ),
                language = language,
                scriptMode = scriptMode,
                takeId = takeId
            )
            // A failed call records no usage and moves on to the next attempt.
            collect(request)?.let { (text, usage) ->
                usages.add(usage)
                // The text is trimmed before validation, and the trimmed form is what gets merged.
                val candidate = text.trim()
                if (TranscriptChunker.validateChunk(chunk.coreText, candidate).accepted) {
                    return ChunkOutcome(candidate, usages)
                }
            }
        }
        // Both attempts failed (no result, or rejected twice).
        return ChunkOutcome(null, usages)
    }

    /**
     * Collect an EnhancementEvent stream into its text plus the reported usage. Returns null if
     * the call failed, so callers fall back to raw text. Cancellation is rethrown.
     */
    private suspend fun collect(request: EnhancementRequest): Pair<String, EnhancementUsage?>? {
        val builder = StringBuilder()
        var usage: EnhancementUsage? = null
        return try {
            enhancer.enhance(request).collect { event ->
                when (event) {
                    is EnhancementEvent.Content -> builder.append(event.text)
                    is EnhancementEvent.Done -> usage = event.usage
                }
            }
            // Usage stays null if the stream ends without a Done event.
            Pair(builder.toString(), usage)
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (c: DictateException.Cancelled) {
            // Aborted calls surface as DictateException.Cancelled; rethrow so the caller sees the cancellation.
            throw c
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        /** Auto-chunking threshold (estimated transcript tokens). */
        const val chunkingThresholdTokens: Int = 1200

        /**
         * The comparison is strictly greater, so an estimate of exactly 1200 tokens is not
         * chunked.
         */
        fun shouldChunk(raw: String): Boolean =
            TranscriptChunker.estimatedTranscriptTokens(raw) > chunkingThresholdTokens
    }
}
