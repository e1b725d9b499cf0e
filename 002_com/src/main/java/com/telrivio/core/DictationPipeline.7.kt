/*
 * Runs speech transcription through an injected TranscriptionProvider, adding retries and a check
 * for text dropped at the end of a second pass. transcribeWithRetry builds options from the
 * AsrOperationScope and retries based on whether the scope has a take: with a take, a bounded
 * policy with delays; without one, immediate retries that drop the bias prompt. tailGuard compares
 * a first-pass and an accepted transcription, makes one extra call when TailRecovery reports the
 * first pass running longer, and returns a TailAdoption naming the result to keep.
 */
package com.telrivio.core

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

@StabilityInferred(parameters = 0)
class DictationPipeline(
    private val dictionary: DictionaryRepository,
    private val addressBook: AddressBook,
    private val transcriber: TranscriptionProvider,
    private val transcriptionRetries: Int = AsrRetryPolicy.FOREGROUND_RETRY_LIMIT
) {
    /**
     * Result of tailGuard. The outcome tag is null when no shortfall was found, and otherwise
     * retryFailed, unconfirmed or recovered; replacements are non-null only when a recovered retry
     * went through union reconciliation.
     */
    private class TailAdoption(
        val transcription: Transcription,
        val outcome: String?,
        val replacements: List<ASRReconciler.Replacement>?
    )

    /**
     * Tail-dropout recovery: compare the accepted pass-2 text with the
     * pass-1 text; when [TailRecovery] detects that pass-1 extends beyond
     * pass-2, re-run transcription once on the same audio and adopt the
     * retry only if it confirms the extension, reconciled toward the
     * union spec.
     */
    private suspend fun tailGuard(
        firstPass: Transcription,
        accepted: Transcription,
        audioWav: ByteArray,
        carrierPrompt: String?,
        carrierTerms: List<String>,
        unionSpec: List<String>,
        engine: TranscriptionEngine,
        language: String?,
        operationScope: AsrOperationScope
    ): TailAdoption {
        /**
         * A null shortfall means pass-1 does not run past the accepted text, so the accepted
         * result is returned untouched.
         */
        val shortfall = TailRecovery.detectShortfall(firstPass.text, accepted.text)
            ?: return TailAdoption(accepted, null, null)
        BiasLog.log("tail shortfall: pass-1 extends +${shortfall.tail.size}w beyond pass-2 — one confirming retry")
        val retry = try {
            val options = operationScope.options(
                "tail-confirmation", carrierPrompt, language, engine, carrierTerms
            )
            transcriber.transcribe(audioWav, options)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Cancellation is rethrown above, and a failure arriving after the coroutine was
            // cancelled becomes cancellation here rather than a retryFailed outcome.
            currentCoroutineContext().ensureActive()
            BiasLog.log("tail retry failed — kept accepted result")
            return TailAdoption(accepted, "retryFailed", null)
        }
        /**
         * The accepted pass-2 result stands unless the retry carries the extension that
         * TailRecovery found.
         */
        if (!TailRecovery.retryConfirms(retry.text, shortfall)) {
            BiasLog.log("tail retry did not confirm — kept accepted result")
            return TailAdoption(accepted, "unconfirmed", null)
        }
        // Adopt the confirmed tail, reconciled toward the union spec.
        var adopted = retry
        var adoptedReplacements: List<ASRReconciler.Replacement>? = null
        if (unionSpec.isNotEmpty()) {
            val rec = ASRReconciler.reconcileUnion(
                firstPass.text, retry.text, unionSpec
            ) { true }
            // Per-segment text follows the same union policy,
            // skipping segments pass-1 didn't transcribe (dropout tails).
            val segments = if (firstPass.segments.size == retry.segments.size) {
                retry.segments.mapIndexed { idx, seg ->
                    if (Tokenizer.words(firstPass.segments[idx].text).isEmpty()) {
                        seg
                    } else {
                        seg.copy(
                            text = ASRReconciler.reconcileUnion(
                                firstPass.segments[idx].text, seg.text, unionSpec
                            ) { true }.text
                        )
                    }
                }
            } else {
                retry.segments
            }
            adopted = retry.copy(text = rec.text, segments = segments)
            adoptedReplacements = rec.replacements
        }
        // Density guard after reconcile-union.
        if (BiasDensityGuard.isMateriallyDenser(firstPass.text, adopted.text)) {
            BiasLog.log("tail retry density-collapsed after reconcile — kept accepted result")
            return TailAdoption(accepted, "unconfirmed", null)
        }
        BiasLog.log("tail recovered: +${shortfall.tail.size}w confirmed by retry")
        return TailAdoption(adopted, "recovered", adoptedReplacements)
    }

    /**
     * Transcribes with retries. Without a take, retries after the first
     * attempt drop the bias prompt and retry on 5xx, timeout and network
     * errors; with a take, retries follow [AsrRetryPolicy] with its
     * foreground delay.
     */
    private suspend fun transcribeWithRetry(
        audioWav: ByteArray,
        prompt: String?,
        engine: TranscriptionEngine,
        language: String?,
        operationScope: AsrOperationScope,
        operationKind: String,
        promptTerms: List<String> = emptyList()
    ): Transcription {
        // Placeholder so the final throw always has a value; each error that leads to another
        // attempt replaces it.
        var lastError: Throwable = DictateException.Network("unknown")
        // There are maxAttempts + 1 calls in total. With transcriptionRetries = 2 and no take,
        // that is three calls. A take caps it at two calls, since minOf(1, 2) = 1, and at one call
        // when transcriptionRetries is 0.
        val maxAttempts = if (operationScope.take == null) transcriptionRetries else minOf(
            1,
            transcriptionRetries
        )
        repeat(maxAttempts + 1) { attempt ->
            try {
                // Without a take, every attempt after the first sends neither prompt nor prompt
                // terms; with a take, the prompt is sent every time.
                val retryPrompt =
                    if (operationScope.take == null && attempt > 0) null else prompt
                if (operationScope.take == null && attempt > 0 && prompt != null) {
                    // log the attempt only, never prompt content
                    BiasLog.log("retry attempt $attempt: bias prompt dropped")
                }
                val opts = operationScope.options(
                    operationKind,
                    retryPrompt,
                    language,
                    engine,
                    promptTerms = if (retryPrompt != null) promptTerms else emptyList()
                )
                return transcriber.transcribe(audioWav, opts)
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                if (operationScope.take != null) {
                    val decision = AsrRetryPolicy.classify(e)
                    if (
                        decision is AsrRetryPolicy.Decision.Retryable &&
                        attempt < maxAttempts
                    ) {
                        // A null delay from the policy stops retrying and rethrows the current
                        // error.
                        val wait = AsrRetryPolicy.foregroundDelayMs(decision, attempt + 1)
                            ?: throw e
                        lastError = e
                        delay(wait)
                        return@repeat
                    }
                    throw e
                }
                // Without a take, only HTTP 5xx, timeout and network errors lead to another
                // attempt, with no delay; any other error is thrown at once.
                if (e is DictateException) {
                    when {
                        e is DictateException.Http && e.status in 500..599 ->
                            lastError = e
                        e is DictateException.Timeout -> lastError = e
                        e is DictateException.Network -> lastError = e
                        else -> throw e
                    }
                    return@repeat
                }
                throw e
            }
        }
        // Reached only when every attempt failed with a retryable error, so the most recent one is
        // thrown.
        throw lastError
    }

}
