package ai.sysalia.windows.dictation

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.platform.TextInserter
import ai.sysalia.windows.soniox.WindowsSonioxTakeCoordinator
import ai.sysalia.windows.soniox.WindowsSonioxTakeOutcome
import com.telrivio.core.CaptureIntegrity
import com.telrivio.core.DestinationContext
import com.telrivio.core.DictateException
import com.telrivio.core.DictationPipeline
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.FormattingMode
import com.telrivio.core.TakeTimingTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

/**
 * Job launched by `stopAndProcessLocked`: awaits the Soniox outcome (if any), picks the
 * matching pipeline run and collects its results into the destination.
 */
internal suspend fun DictationOrchestrator.stopAndProcessLaunched(
  soniox: WindowsSonioxTakeCoordinator?,
  langs: List<String>,
  pipeline: DictationPipeline,
  frozenDictionary: DictionarySnapshot,
  toCommand: Boolean,
  frozenMode: FormattingMode,
  frozenContext: DestinationContext,
  romanize: Boolean,
  durableTake: WindowsDurabilityCoordinator.LiveTake?,
  wav: ByteArray,
  trace: TakeTimingTrace?,
  gen: Int,
  takeOwner: DurableTakeOwner,
  toSlate: Boolean,
  note: String,
  launchedLease: TextInserter.InsertionLease,
) {
  val lease = launchedLease
  try {
    // A null outcome means no Soniox coordinator was given, so the take is transcribed from the
    // recorded WAV exactly like a Groq-authorized take.
    val accepted: Flow<PipelineResult> = when (val outcome = soniox?.awaitOutcome()) {
      is WindowsSonioxTakeOutcome.Accepted -> {
        // An empty resolved language falls back to "en", so the pretranscribed run always gets a
        // non-blank language hint.
        val sonioxFallback = DictationPipeline.resolveChunkedLanguage(langs, outcome.result.detectedLanguage)
          .ifEmpty { "en" }
        pipeline.runPretranscribed(
          transcript = outcome.result.text,
          dictionary = frozenDictionary,
          includeInEveryday = !toCommand,
          mode = frozenMode,
          destination = frozenContext,
          languageHint = sonioxFallback,
          romanizeTerms = romanize,
          takeId = durableTake?.takeContext?.takeId,
          styleLearningContext = outcome.contextTerms,
        )
      }
      is WindowsSonioxTakeOutcome.GroqAuthorized -> {
        // Journal-only means the audio is saved but not processed here. Throwing sends control to
        // the generic handler below, which may show this message as the Failed state.
        if (outcome.journalOnly) {
          onDurableRecoveryNeeded()
          throw IllegalStateException("Audio saved — finishing in the background")
        }
        pipeline.run(
          wav,
          frozenDictionary,
          "",
          frozenMode,
          includeInEveryday = !toCommand,
          destination = frozenContext,
          languages = langs,
          romanizeTerms = romanize,
          takeContext = durableTake?.takeContext,
          trace = trace,
          checkpointSink = durableTake,
        )
      }
      is WindowsSonioxTakeOutcome.Parked -> {
        onDurableRecoveryNeeded()
        throw IllegalStateException("Audio saved — finishing in the background (${outcome.reason})")
      }
      // A discarded take produces no output. The finally block still flushes the trace on this
      // early return.
      WindowsSonioxTakeOutcome.Discarded -> {
        onDurableRecoveryNeeded()
        if (claimTerminal(gen)) {
          detachLive(gen)
          setStateIfCurrent(gen, DictationState.Idle)
        }
        return
      }
      null -> {
        pipeline.run(
          wav,
          frozenDictionary,
          "",
          frozenMode,
          includeInEveryday = !toCommand,
          destination = frozenContext,
          languages = langs,
          romanizeTerms = romanize,
          takeContext = durableTake?.takeContext,
          trace = trace,
          checkpointSink = durableTake,
        )
      }
    }
    accepted.collect { res: PipelineResult ->
      when (res) {
        is PipelineResult.Text -> {
          // This is signalled before the branch, so both slate and auto-paste paths report an
          // insert start.
          lease.feedback.insertStarted()
          try {
            if (toSlate) {
              durableTake?.terminalizeSucceeded()
              onSlate(res.text)
              lease.feedback.succeeded()
              lease.complete()
              if (claimTerminal(gen)) {
                detachLive(gen)
                setStateIfCurrent(
                  gen,
                  DictationState.Inserted(res.text, destinationApp = frozenContext.processName),
                )
              }
              ErrorLog.log("Dictate-Diag", "pipeline done (to-slate)")
              // This ends handling of this result only. The inner finally still completes the
              // lease.
              return@collect
            }
            lease.feedback.takeSealed(" · $frozenContext")
            onOutput(null)
            // Without a durable take, the id is built from the two generations, e.g. gen 3 and
            // owner generation 7 give "3-7".
            when (val result = inserter.enqueue(
              res.text,
              insertionId = durableTake?.takeContext?.takeId ?: "${gen}-${takeOwner.generation}",
              utteranceAnchor = durableTake?.takeContext?.takeId,
            )) {
              is TextInserter.InsertResult.Success -> {
                durableTake?.terminalizeInserted()
                // Success feedback is sent only by the job that wins the terminal claim.
                if (claimTerminal(gen)) {
                  detachLive(gen)
                  setStateIfCurrent(
                    gen,
                    DictationState.Inserted(result.text, destinationApp = frozenContext.processName),
                  )
                  lease.feedback.succeeded()
                }
              }
              is TextInserter.InsertResult.Parked -> {
                durableTake?.terminalizeDestinationParked()
                onRecoveredFinal(
                  ai.sysalia.windows.RecoveredTranscript.DestinationParked(
                    uid = durableTake?.takeContext?.takeId ?: "parked-${takeOwner.generation}",
                    audioPath = "",
                    transcript = result.text,
                  ),
                )
                if (claimTerminal(gen)) {
                  detachLive(gen)
                  setStateIfCurrent(
                    gen,
                    DictationState.Failed(
                      result.reason.message + if (result.text.isBlank()) ". Dictation failed." else " Final saved.",
                    ),
                  )
                }
                // This runs whether or not the terminal claim was won.
                lease.feedback.cancelled()
              }
              is TextInserter.InsertResult.Reinserted,
              is TextInserter.InsertResult.Shadowed,
              -> {
                // This throw is caught just below: it marks feedback cancelled and rethrows into
                // the outer generic handler.
                error("Live dictation must not emit recovery insertion outcomes")
              }
            }
          } catch (error: Throwable) {
            lease.feedback.cancelled()
            throw error
          } finally {
            // The lease completes on every exit from the text branch, including exceptions.
            lease.complete()
          }
          ErrorLog.log("Dictate-Diag", "pipeline done (auto-paste)")
        }
        is PipelineResult.CommandProduced -> {
          val metrics = note.toAsrMetrics(durableTake?.integrity)
          // Without a durable take, the ids come from the lease, e.g. insertionId "abc" and
          // generation 2 give "command:abc:2".
          val result = queue.persistPreparedCommandCommit(
            takeId = durableTake?.takeContext?.takeId
              ?: "command:${lease.insertionId}:${takeOwner.generation}",
            destinationNonce = durableTake?.takeContext?.destinationNonce
              ?: "windows:${lease.insertionId}:${takeOwner.generation}",
            rawTranscript = res.result.transcript,
            language = res.result.language,
            durationMs = res.result.durationMs,
            asrMetrics = metrics,
            metadata = currentStorageMetadata(),
            recordingSidecarDuration = { fmt, sampleRate -> recordingSidecarDurationMsProvider(fmt, sampleRate) },
            intent = "command_invocation",
            payloadFields = mapOf(
              "instruction" to res.result.instruction,
              "full_response" to res.result.fullResponse,
            ),
            formatForQueue = { res.result.transcript },
          )
          when (result) {
            is PreparedCommitResult.PresentableRoot -> {
              durableTake?.terminalizeEverydaySaved()
              onRecoveredFinal(result.presentation)
            }
            is PreparedCommitResult.JournalOnly -> {
              durableTake?.park(result.reason.message)
              onDurableRecoveryNeeded()
            }
          }
          // Command takes only detach here. No Inserted or Failed state is set for them.
          if (claimTerminal(gen)) {
            detachLive(gen)
          }
          ErrorLog.log("Dictate-Diag", "pipeline done (save-only)")
        }
      }
    }
  } catch (cancelled: CancellationException) {
    // This is rethrown first so the Throwable handler below never turns coroutine cancellation
    // into a Failed state.
    throw cancelled
  } catch (e: DictateException.QuotaExceeded) {
    // Usage quota reached: show the quota state with its reset time.
    claimTerminal(gen)
    // The quota state is set whatever claimTerminal returns, and is still gated by gen.
    setStateIfCurrent(gen, DictationState.QuotaReached(e.resetsAt))
  } catch (e: Throwable) {
    // A superseded owner, or a durable take that is no longer active, leaves the current state
    // untouched.
    if (!isCurrentOwner(takeOwner)) return
    if (durableTake != null && !durableTake.isActive()) return
    if (claimTerminal(gen)) {
      detachLive(gen)
      setStateIfCurrent(
        gen,
        DictationState.Failed(
          durableTake?.durabilityFailureMessage() ?: e.message ?: e.toString(),
        ),
      )
    }
  } finally {
    // Persist the take's ASR gates on every exit: success, failure, cancellation
    // and the early return for a discarded Soniox take.
    trace?.flushMarkers()
    trace?.flushGateRecord(durableTake?.integrity ?: CaptureIntegrity())
  }
}
