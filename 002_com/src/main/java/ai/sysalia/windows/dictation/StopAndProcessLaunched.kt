/*
 * Turns a stopped take's recorded audio into a result flow and collects it into a
 * TakeFlowCollector, which receives the generation, owner, insertion lease and latency record. The
 * warm Soniox ticket decides the path: a Piggyback ticket goes through the piggyback flow, and a
 * Terminal ticket's hosted outcome can clean Soniox's text, rerun the full pipeline, defer to
 * durable recovery or discard the take. Without a coordinator the full pipeline runs directly.
 * Every terminal state change first calls claimTerminal(gen), and the finally block publishes the
 * latency report on every exit.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.BuildInfo
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.platform.TextInserter
import ai.sysalia.windows.soniox.WindowsSonioxPiggyback
import ai.sysalia.windows.soniox.WindowsSonioxReady
import ai.sysalia.windows.soniox.WindowsSonioxTakeCoordinator
import ai.sysalia.windows.soniox.WindowsSonioxTakeOutcome

import com.telrivio.core.CaptureIntegrity
import com.telrivio.core.DestinationContext
import com.telrivio.core.DictateException
import com.telrivio.core.DictationPipeline
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.FormattingMode
import com.telrivio.core.LatencyReportSlot
import com.telrivio.core.PrevLatencyReport
import com.telrivio.core.SonioxSessionRef
import com.telrivio.core.TakeObservability
import com.telrivio.core.TakeRoute
import com.telrivio.core.TakeTimingTrace

import java.util.concurrent.CancellationException

/**
 * Processing stage of a stopped take, run by the launch in
 * [DictationOrchestrator.stopAndProcessLocked].
 *
 * It awaits the warm Soniox reader, classifies the hosted outcome, then
 * collects the pipeline flow into a [TakeFlowCollector]. Failures settle the
 * take's state, and the per-take latency report is always recorded.
 */
internal suspend fun DictationOrchestrator.stopAndProcessLaunched(
    soniox: WindowsSonioxTakeCoordinator?,
    latency: DictationOrchestrator.TakeLatency,
    langs: List<String>,
    trace: TakeTimingTrace?,
    pipeline: DictationPipeline,
    frozenDictionary: DictionarySnapshot,
    toCommand: Boolean,
    frozenMode: FormattingMode,
    frozenContext: DestinationContext?,
    romanize: Boolean,
    durableTake: WindowsDurabilityCoordinator.LiveTake?,
    gen: Int,
    wav: ByteArray,
    evidenceTakeId: String,
    takeOwner: DurableTakeOwner?,
    toSlate: Boolean,
    note: String?,
    lease: TextInserter.InsertionLease?,
) {
    // The try covers building the flow, its collection and the exceptions thrown inside piggyback
    // callbacks, so all of them reach the catch blocks below, and finally also runs after the
    // early return for Discarded.
    try {
        // Warm Soniox route: a Piggyback ticket is handled by the piggyback
        // flow below; a Terminal ticket awaits the hosted outcome.
        val ticket = soniox?.awaitReady()
        // Only a Terminal ticket yields a host outcome. When soniox is null the ticket is null
        // too, so the else branch below runs the full pipeline.
        val hostOutcome = when (ticket) {
            null -> null
            is WindowsSonioxReady.Piggyback -> null
            WindowsSonioxReady.Terminal -> (soniox as WindowsSonioxPiggyback.Host).awaitOutcome()
        }
        // The piggyback branch sets the SONIOX route itself through onAccepted, because its
        // acceptance is decided inside the flow. On other paths the route keeps its earlier value.
        if (hostOutcome is WindowsSonioxTakeOutcome.Accepted) latency.route = TakeRoute.SONIOX

        // Full pipeline run on the recorded audio, used for an authorized Groq outcome.
        val runRemoteAuthorized = { _: WindowsSonioxTakeOutcome.GroqAuthorized ->
            pipeline.run(
                wav, frozenDictionary, "", frozenMode,
                enhanceEnabled = !toCommand,
                context = frozenContext, languages = langs, romanize = romanize,
                takeContext = durableTake?.takeContext, timingTrace = trace,
                durableCheckpointSink = durableTake, evidenceTakeId = evidenceTakeId,
            )
        }
        // Branch order matters: the Piggyback test comes first because hostOutcome is null for
        // that ticket. The else branch covers both a missing coordinator and a Terminal outcome
        // that none of the branches match.
        val collected = when {
            // Piggyback ticket: clean the Soniox verbatim transcript in the
            // resolved chunked language, falling back to English.
            ticket is WindowsSonioxReady.Piggyback && soniox != null -> {
                // The user's language hints are combined with the language detected in the
                // piggyback evidence, and an empty result becomes "en".
                val lang = DictationPipeline.resolveChunkedLanguage(
                    languages = langs,
                    detected = ticket.evidence.detectedLanguage,
                ).ifEmpty { "en" }
                // boundReclean fixes every take-level setting, so callers supply only the verbatim
                // text, an optional Soniox session and an optional session-state callback. It
                // always passes the ticket's context terms.
                val boundReclean =
                    { rawVerbatim: String, speculation: SonioxSessionRef?, onSonioxComplete: ((String, String?) -> Unit)? ->
                        pipeline.runPretranscribed(
                            raw = rawVerbatim,
                            snapshot = frozenDictionary,
                            enhanceEnabled = !toCommand,
                            mode = frozenMode,
                            context = frozenContext,
                            effectiveLanguage = lang,
                            romanize = romanize,
                            sonioxSession = speculation,
                            onSonioxComplete = onSonioxComplete,
                            takeId = durableTake?.takeContext?.takeId,
                            reinforcementExcludedTerms = ticket.contextTerms,
                        )
                    }
                // The flow gets three cleanup paths: cleanup reuses the evidence text on the
                // Soniox session, recleanWithoutSession cleans a given verbatim without it, and
                // groqFallback reruns the whole pipeline on the audio.
                WindowsSonioxPiggyback.flow(
                    host = soniox,
                    ready = ticket,
                    trace = trace,
                    cleanup = { session, onStateCaptured -> boundReclean(ticket.evidence.text, session, onStateCaptured) },
                    recleanWithoutSession = { verbatim -> boundReclean(verbatim, null, null) },
                    groqFallback = runRemoteAuthorized,
                    // The audio is already saved: hand off to durable recovery
                    // and surface the reason as the take's failure.
                    recovery = object : WindowsSonioxPiggyback.Recovery {
                        override fun handOff(reason: String, journalOnly: Boolean) {
                            onDurableRecoveryNeeded()
                            throw IllegalStateException(
                                if (journalOnly) "Audio saved — will retry ($reason)"
                                else "Audio saved — finishing in the background ($reason)",
                            )
                        }
                    },
                    onDiscarded = {
                        // A discarded take returns this generation to Idle.
                        onDurableRecoveryNeeded()
                        if (claimTerminal(gen)) {
                            // These two calls run only when claimTerminal(gen) returned true, and
                            // the Idle state is applied through the generation-checked setter.
                            detachLive(gen)
                            setStateIfCurrent(gen, DictationState.Idle)
                        }
                    },
                    onAccepted = { latency.route = TakeRoute.SONIOX },
                )
            }
            // Accepted Soniox result: clean its transcript in Soniox's own
            // detected language, falling back to English.
            hostOutcome is WindowsSonioxTakeOutcome.Accepted -> {
                // Same resolution as the piggyback branch, but it uses the language detected in
                // the accepted result.
                val lang = DictationPipeline.resolveChunkedLanguage(
                    languages = langs,
                    detected = hostOutcome.result.detectedLanguage,
                ).ifEmpty { "en" }
                // No speculative session or quota binder is passed, so the accepted text is
                // cleaned in a single call.
                pipeline.runPretranscribed(
                    raw = hostOutcome.result.text,
                    snapshot = frozenDictionary,
                    enhanceEnabled = !toCommand,
                    mode = frozenMode,
                    context = frozenContext,
                    effectiveLanguage = lang,
                    romanize = romanize,
                    takeId = durableTake?.takeContext?.takeId,
                    reinforcementExcludedTerms = hostOutcome.contextTerms,
                )
            }
            // A journal-only authorization is left to background recovery.
            hostOutcome is WindowsSonioxTakeOutcome.GroqAuthorized -> {
                // The thrown message reaches the generic catch and becomes the Failed text, unless
                // the durable take supplies its own durabilityFailureMessage.
                if (hostOutcome.journalOnly) {
                    onDurableRecoveryNeeded()
                    throw IllegalStateException("Audio saved — finishing in the background")
                }
                // Otherwise this is the same full run on the audio as the fallback path, and its
                // flow is collected below.
                runRemoteAuthorized(hostOutcome)
            }
            hostOutcome is WindowsSonioxTakeOutcome.Parked -> {
                onDurableRecoveryNeeded()
                // The reason is appended in parentheses, so a reason r yields "Audio saved —
                // finishing in the background (r)".
                throw IllegalStateException(
                    "Audio saved — finishing in the background " +
                        "(${hostOutcome.reason})",
                )
            }
            // Discarded take: settle this generation back to Idle.
            hostOutcome == WindowsSonioxTakeOutcome.Discarded -> {
                onDurableRecoveryNeeded()
                if (claimTerminal(gen)) {
                    detachLive(gen)
                    setStateIfCurrent(gen, DictationState.Idle)
                }
                // Returning skips collection, but the finally block still records latency.
                return
            }
            // No usable Soniox ticket: run the full pipeline on the recorded audio.
            else -> pipeline.run(
                wav, frozenDictionary, "", frozenMode,
                enhanceEnabled = !toCommand,
                context = frozenContext, languages = langs, romanize = romanize,
                takeContext = durableTake?.takeContext, timingTrace = trace,
                durableCheckpointSink = durableTake,
                evidenceTakeId = evidenceTakeId,
            )
        }

        // Collection drives the whole pipeline, and no results are produced before this call.
        collected.collect(
            TakeFlowCollector(
                orchestrator = this,
                gen = gen,
                toSlate = toSlate,
                toCommand = toCommand,
                note = note,
                wav = wav,
                frozenContext = frozenContext,
                lease = lease,
                takeOwner = takeOwner,
                durableTake = durableTake,
                evidenceTakeId = evidenceTakeId,
                latency = latency,
            ),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the Throwable catch, so a cancelled take never becomes
        // Failed.
        throw e
    } catch (e: DictateException.QuotaExceeded) {
        // QuotaReached is set whether or not claimTerminal succeeds, without the owner check or
        // detachLive used on the generic path. Only the generation gate in setStateIfCurrent
        // applies.
        claimTerminal(gen)
        setStateIfCurrent(gen, DictationState.QuotaReached(e.resetsAt))
    } catch (e: Throwable) {
        // Failures of a superseded or no longer active take are not reported.
        if (!isCurrentOwner(takeOwner)) return
        // A durable take that is no longer active also leaves the state untouched.
        if (durableTake != null && !durableTake.isActive) return
        if (claimTerminal(gen)) {
            detachLive(gen)
            // The Failed text uses the first available of the durability message, the exception
            // message and its toString.
            setStateIfCurrent(
                gen,
                DictationState.Failed(durableTake?.durabilityFailureMessage() ?: e.message ?: e.toString()),
            )
        }
    } finally {
        // Always flush the trace and publish the take's latency report.
        trace?.flushMarkers()
        // Without a durable take, a default CaptureIntegrity is recorded.
        trace?.flushGateRecord(durableTake?.integrity ?: CaptureIntegrity())
        if (soniox != null) {
            // The completion is copied only when a coordinator existed. Otherwise the earlier
            // value is kept.
            latency.completion = soniox.completion
        }
        // The line is built from the trace, route, completion and result that were accumulated on
        // the latency record during the take.
        val latencyLine = TakeObservability.latencyLine(
            latency.trace, latency.route, latency.completion, latency.result,
        )
        latencyLog(latencyLine)
        // The rendered report is stashed under the trace's ownerKey in the shared slot, alongside
        // the logged line.
        LatencyReportSlot.shared.stash(
            PrevLatencyReport.render(
                latencyLine, latency.trace.routeDecision, "windows", BuildInfo.BUILD,
                spec = latency.trace.specGroup,
                dest = latency.trace.destination,
                sx = latency.trace.sonioxGroup,
            ),
            latency.trace.ownerKey,
        )
    }
}
