/*
 * Captures audio through Java Sound, running a Bluetooth input line alongside a primary capture
 * and handing the take to Bluetooth once its audio is loud enough. The Bluetooth thread first
 * waits for the primary, then opens its line, registers with the frame coalescer and reads 100 ms
 * chunks until the take ends or a newer take starts. Three monitors divide the shared state:
 * repairLane decides whether a producer still owns the take, lock guards the byte journals, and
 * feedLock guards the cutover flags. Each Bluetooth frame goes either to the armed dropout repair
 * or to the journal, the coalescer and the recovery candidate.
 */
package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import com.telrivio.core.CaptureFrameCoalescer
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

/**
 * bridgeBtTimeoutMs is how long Bluetooth may stay below the cutover level before the loop gives
 * up and signals the fallback.
 */
class JavaSoundAudioCapture(
  private val bridgeBtTimeoutMs: Long
) : AudioCapture {

  private val lineAccess = JavaSoundLineAccess()

  /** Invoked once per take, when the first real audio frame is delivered. */
  @Volatile var onFirstFrame: (() -> Unit)? = null
  /**
   * The compareAndSet on this flag makes onFirstFrame fire at most once, even when several
   * producers deliver concurrently.
   */
  private val firstFrameDelivered = AtomicBoolean(false)

  @Volatile private var frameCoalescer: CaptureFrameCoalescer? = null
  @Volatile private var capturing = false
  private val lock = Any()
  /**
   * Counts the primary's delivered bytes under lock, so the Bluetooth loop can measure how far the
   * primary trails the wall clock.
   */
  private var totalBytes = 0
  @Volatile private var captureRate = 0
  private var btLine: TargetDataLine? = null
  /**
   * The Bluetooth journal holds owned copies of each read, and btTotalBytes caps how much it will
   * hold.
   */
  private val btChunks = ArrayList<ByteArray>()
  private var btTotalBytes = 0
  @Volatile private var btCaptureRate = 0
  private val feedLock = Any()
  @Volatile private var activeIsBluetooth = false
  @Volatile private var primaryStartNanos = 0L
  @Volatile private var btStartNanos = 0L
  @Volatile private var cutoverNanos = 0L
  @Volatile private var btDeliveredRealAudio = false
  /**
   * Each loop keeps the token it started with; a different value here means a newer take has begun
   * and the loop must stop committing.
   */
  @Volatile private var takeToken = 0
  @Volatile private var primaryReopened = false
  @Volatile private var primaryStarveWarned = false
  @Volatile private var ffPrimary: BridgePrimaryCapture? = null
  @Volatile private var ffPrimarySettled = false
  /** How long the Bluetooth open waited on the fast primary, in milliseconds. */
  @Volatile private var ffmpegGateMillis: Int? = null
  @Volatile private var bridgeSonioxCandidate: WindowsBluetoothSonioxCandidate? = null

  /**
   * The state of the take owning the repair lane. A producer only commits to the take
   * while its token matches [laneToken] and the take is still LIVE; both fields are
   * read and written under [repairLane].
   */
  private enum class TakeDisposition { LIVE, SETTLED, DISCARDED }

  private val repairLane = Any()
  private var laneToken = 0
  private var laneDisposition = TakeDisposition.LIVE
  /** The bridge's cutover dropout repair, fed Bluetooth frames; null when no repair is armed. */
  private var bridgeRepair: WindowsBridgeDropoutRepair? = null

  /** The QA hole injector, fed Bluetooth frames in stream order across the cutover. */
  private var qaHole = WindowsQaHoleInjector()

  /**
   * Runs one take's Bluetooth side in phases: gate on the primary, prime the candidate, open and
   * register the line, read frames, and finally flush and release. Every exit before cutover
   * records a refusal in the telemetry, and some exits signal the bridge fallback.
   */
  private fun bridgedBluetoothLoop(
    info: Mixer.Info,
    token: Int,
    tele: WindowsEngageTakeTelemetry?
  ) {
    // Hold the Bluetooth open until the fast primary is delivering, so Bluetooth
    // can only own time after the primary has started.
    val gateStart = System.nanoTime()
    // Polls every 25 ms, so the gate can overshoot the primary's start by up to one sleep.
    while (capturing && token == takeToken) {
      val fast = ffPrimary
      if (fast != null && fast.isDelivering()) {
        val gateMs = ((System.nanoTime() - gateStart) / 1_000_000L).toInt()
        synchronized(repairLane) {
          if (token == laneToken && laneDisposition == TakeDisposition.LIVE) {
            ffmpegGateMillis = gateMs
          }
        }
        Log.i(
          "audio",
          "bridge: BT open gated on ffprimary — ready after ${gateMs}ms"
        )
        break
      }
      // The gate stays closed while a primary may still start delivering, for at most 2.5s.
      val elapsed = System.nanoTime() - gateStart
      // The gate also opens when no primary will ever appear, or after 2.5 s, so Bluetooth can
      // still start without a primary.
      if ((ffPrimarySettled && ffPrimary == null) || elapsed > 2_500_000_000L) {
        Log.i(
          "audio",
          "bridge: BT open gate released without ffprimary (${elapsed / 1_000_000}ms) — pre-round-5 path"
        )
        break
      }
      Thread.sleep(25)
    }
    // Checked again because the take may end while the gate is waiting.
    if (!capturing || token != takeToken) {
      tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
      return
    }
    // A delivering primary primes recovery; otherwise the candidate's deadline path runs. Any
    // throw rejects the candidate, and the rejection itself is wrapped so it cannot escape.
    bridgeSonioxCandidate?.let { deadline ->
      if (ffPrimary?.isDelivering() == true) {
        val started = runCatching { deadline.startRecovery() }
          .getOrElse { cause ->
            Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
            runCatching { deadline.reject("candidate_threw") }
            false
          }
        if (started) Log.i("audio", "bridge: canonical recovery primed after ${(System.nanoTime() - primaryStartNanos) / 1_000_000}ms")
      } else {
        runCatching { deadline.deadline() }
          .onFailure { cause ->
            Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
            runCatching { deadline.reject("candidate_threw") }
          }
      }
    }
    if (!capturing || token != takeToken) {
      tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
      return
    }
    // Returns the line and its format, or null when no usable line exists.
    val opened = lineAccess.openBestLine(info)
    if (opened == null) {
      Log.w("audio", "bridge: Bluetooth line unavailable")
      tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_LINE_UNAVAILABLE)
      tele?.markAbandoned()
      signalBridgeFallback(token)
      return
    }
    val (btl, btFormat) = opened
    val btRate = btFormat.sampleRate.toInt()
    try {
      btl.open(btFormat)
      btl.start()
    } catch (t: Throwable) {
      // The line is closed before falling back so a half-opened device is not left held.
      runCatching { btl.close() }
      Log.w("audio", "bridge: Bluetooth open/start failed: ${t.message}")
      tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_OPEN_FAILED)
      tele?.markAbandoned()
      signalBridgeFallback(token)
      return
    }
    var timedOut = false
    try {
      // Assigning btLine and registering happen under repairLane, so a take that was settled or
      // discarded meanwhile never receives the line.
      val btOpened = synchronized(repairLane) {
        if (token != laneToken || laneDisposition != TakeDisposition.LIVE) { false }
        else if (!capturing) {
          tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned(); false
        } else {
          btLine = btl; btCaptureRate = btRate
          // Register the Bluetooth source with the coalescer before the first read;
          // a rejected registration refuses the take and the candidate.
          val fast = frameCoalescer
          if (fast != null && !fast.register("bluetooth", btRate)) {
            bridgeSonioxCandidate?.let { deadline ->
              runCatching { deadline.reject("durability_rejected_bluetooth") }
                .onFailure { cause ->
                  Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                  runCatching { deadline.reject("candidate_threw") }
                }
            }
            tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.DURABILITY_REJECTED)
            tele?.markAbandoned()
            false
          } else {
            // The BT clock is anchored immediately before its first read.
            btStartNanos = System.nanoTime()
            tele?.markBtOpen(btStartNanos)
            true
          }
        }
      }
      if (!btOpened) {
        tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
        return
      }
      // Holds rate/10 samples of two bytes each, which is 100 ms of audio; at 16000 Hz that is
      // 3200 bytes.
      val chunk = ByteArray(btRate / 10 * 2)
      // The journal cap is rate × 2 bytes × 1500; at 16000 Hz that is 48,000,000 bytes.
      val accumulate = btRate * 2 * 1500
      val btDeadlineNanos = System.nanoTime() + bridgeBtTimeoutMs * 1_000_000L
      var btFrameCount = 0L
      var tailSamples = 0L
      while (capturing && token == takeToken) {
        val n = btl.read(chunk, 0, chunk.size)
        // An empty read just loops again; the loop condition alone ends the reading.
        if (n <= 0) continue
        val floats = AudioConversions.pcm16LeToFloat(chunk, n)
        if (floats.isEmpty()) continue
        // The whole frame is processed under repairLane, so once the take is settled or discarded
        // no later frame can commit to it.
        val alive = synchronized(repairLane) {
          if (token != laneToken || laneDisposition != TakeDisposition.LIVE) false else {
          if (firstFrameDelivered.compareAndSet(false, true)) {
            onFirstFrame?.invoke()
          }
          // The QA hole is applied before the frame reaches anything downstream.
          val holeZeroed = qaHole.inject(floats, tailSamples)
          if (holeZeroed > 0) {
            Log.i("audio", "bridge: qa_hole injected=${holeZeroed * 1000L / btRate}ms")
          }
          // tailSamples is the post-cutover coordinate of the hole.
          if (activeIsBluetooth) {
            tailSamples += floats.size
          }
          val rms = rmsOf(floats)
          val repair = bridgeRepair
          if (repair != null) {
            // Frame time comes from the sample count, not the wall clock; at 16000 Hz, 8000 prior
            // samples put the frame 500 ms after btStartNanos.
            val frameNanos = btStartNanos + (btFrameCount * 1_000_000_000L / btRate)
            // A repair failure abandons only the repair; the take keeps capturing.
            runCatching {
              repair.frame(floats, frameNanos)
              repair.tryVerify()
              repair.adjudicateEvidenceDeadline()
              noteRegionSwitchLocked(repair)
              scheduleRepairWatchdogIfParked(token)
            }.onFailure { cause ->
              abandonRepairLocked(cause)
            }
          } else {
            // Journal the bytes, then hand the same frame to the Soniox candidate;
            // a coalescer rejection rejects the candidate instead.
            val owned = chunk.copyOf(n)
            var journaled = false
            synchronized(lock) {
              // Once the cap is reached, frames are no longer journaled, and they skip the
              // coalescer and the candidate as well.
              if (btTotalBytes < accumulate) { btChunks.add(owned); btTotalBytes += n; journaled = true }
            }
            if (journaled) {
              val accepted = journalCoalesced("bluetooth", btRate, owned)
              if (accepted) {
                bridgeSonioxCandidate?.let { deadline ->
                  runCatching { deadline.bluetooth(floats, btRate, btStartNanos) }
                    .onFailure { cause ->
                      Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                      runCatching { deadline.reject("candidate_threw") }
                    }
                }
              } else {
                bridgeSonioxCandidate?.let { deadline ->
                  runCatching { deadline.reject("durability_rejected_bluetooth") }
                    .onFailure { cause ->
                      Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                      runCatching { deadline.reject("candidate_threw") }
                    }
                }
              }
            }
          }
          // Counts every frame, before and after cutover, unlike tailSamples.
          btFrameCount += floats.size
          // Cut over to Bluetooth on the first frame at or above the 0.01 RMS floor.
          var promoted = 0L
          var adopt = false
          synchronized(feedLock) {
            // Cutover happens only once, because activeIsBluetooth stays true. Levels and the
            // watchdog are fed only after it, so earlier frames never drive them.
            if (!activeIsBluetooth && rms >= 0.01f) {
              cutoverNanos = System.nanoTime()
              btDeliveredRealAudio = true
              activeIsBluetooth = true
              promoted = cutoverNanos
              adopt = true
              Log.i(
                "audio",
                "bridge: cutover to Bluetooth after ${(cutoverNanos - btStartNanos) / 1_000_000}ms (${btRate}Hz)"
              )
            }
            if (activeIsBluetooth) emitLevelAndWatchdog(rms, floats.size, btRate)
          }
          // Arming the repair happens outside feedLock.
          if (adopt) armBridgeRepairLocked(token, btRate, accumulate)
          // promoted carries the cutover instant out of feedLock, so telemetry and the candidate
          // record the same timestamp.
          if (promoted != 0L) {
            val instant = promoted
            tele?.markBtValidated(instant)
            tele?.markCutover(instant)
            bridgeSonioxCandidate?.let { deadline ->
              runCatching { deadline.cutover(instant) }
                .onFailure { cause ->
                  Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
                  runCatching { deadline.reject("candidate_threw") }
                }
            }
          }
          true
        }
        }
        if (!alive) break
        // Before cutover, the primary's health is checked against elapsed time since
        // primaryStartNanos.
        if (!activeIsBluetooth) {
          // While the primary still feeds the take, reopen it once if its delivered bytes
          // trail the wall clock by more than 300ms; warn if the deficit persists after that.
          val deliveredBefore: Int
          synchronized(lock) { deliveredBefore = totalBytes }
          val expectedBefore = MicBridgeSplice.expectedBytes(
            System.nanoTime() - primaryStartNanos, captureRate)
          val deficit = expectedBefore - deliveredBefore
          // 300 ms of 16-bit audio; at 48000 Hz this is 28800 bytes, and the warning needs more
          // than 57600 bytes.
          val thresholdBytes = (captureRate * 2L * 300L / 1000L).toInt()
          if (deficit > thresholdBytes) {
            synchronized(repairLane) {
              if (token != laneToken || laneDisposition != TakeDisposition.LIVE) Unit
              else if (!primaryReopened) {
                primaryReopened = true
                // The reopen runs on its own daemon thread so the Bluetooth reads are not blocked;
                // primaryReopened limits it to one attempt per take.
                Thread(
                  { reopenStalledPrimary(token) },
                  "vocalis-audio-primary-heal"
                ).apply { isDaemon = true }.start()
              } else if (!primaryStarveWarned &&
                  deficit > 2 * thresholdBytes) {
                primaryStarveWarned = true
                Log.w(
                  "audio",
                  "bridge: primary deficit persists past its heal — opening words may be lost (DirectSound concurrency; WASAPI is the escalation)"
                )
              }
            }
          }
        }
        // The timeout applies only until the first cutover.
        if (!btDeliveredRealAudio && System.nanoTime() > btDeadlineNanos) {
          // Bluetooth stayed silent past its deadline; the fallback is signalled once the line is released.
          timedOut = true
          tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_SILENT); tele?.markAbandoned()
          break
        }
      }
      if (!btDeliveredRealAudio) {
        tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.TAKE_ENDED); tele?.markAbandoned()
      }
    } catch (t: Throwable) {
      // A failure after cutover marks the producer as failed; before cutover it marks the take
      // abandoned. The error is then rethrown.
      if (btDeliveredRealAudio) tele?.markProducerFailed() else tele?.markAbandoned()
      tele?.recordRefusal(WindowsEngageTakeTelemetry.Refusal.BT_READ_FAILED)
      throw t
    } finally {
      // Flush the Bluetooth coalescer for a still-live take; a failed flush rejects the candidate.
      val flushed = synchronized(repairLane) {
        if (token == laneToken && laneDisposition == TakeDisposition.LIVE) flushCoalesced("bluetooth") else true
      }
      if (!flushed) {
        bridgeSonioxCandidate?.let { deadline ->
          runCatching { deadline.reject("durability_rejected_bluetooth") }
            .onFailure { cause ->
              Log.w("audio", "bridge: Soniox candidate threw (${cause.javaClass.kotlin.simpleName ?: "unknown"})")
              runCatching { deadline.reject("candidate_threw") }
            }
        }
      }
      runCatching { btl.stop() }
      runCatching { btl.close() }
      // Clear the handle so a later stop finds no line to close.
      if (token == takeToken) btLine = null
    }
    // Signalled after finally has stopped and closed the line, so the fallback never overlaps an
    // open Bluetooth device.
    if (timedOut) signalBridgeFallback(token)
  }
}
