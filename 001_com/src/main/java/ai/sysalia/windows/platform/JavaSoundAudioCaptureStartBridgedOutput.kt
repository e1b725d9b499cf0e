package ai.sysalia.windows.platform

import ai.sysalia.windows.platform.WindowsBluetoothSonioxCandidate.Output
import ai.sysalia.windows.platform.WindowsBluetoothSonioxCandidate.RecoveryMutation
import ai.sysalia.windows.util.Log
import com.telrivio.core.CapturePcm16

class JavaSoundAudioCaptureStartBridgedOutput(
  private val durable: CaptureDurabilitySink,
  private val c: JavaSoundAudioCapture,
  private val sink: CanonicalCaptureSink,
) : Output {
  override fun recoveryStart(samples16k: FloatArray): Boolean {
    // Reads the current value, then bumps the counter, so the first write uses the starting value.
    // Each stream name has its own counter.
    val sequence = c.bridgeCanonicalSequence.also { c.bridgeCanonicalSequence = it + 1 }
    return durable.audio("main", sequence, c.targetRate, CapturePcm16.encode(samples16k))
  }

  override fun recoveryAppend(samples16k: FloatArray): Boolean {
    val sequence = c.bridgeCanonicalSequence.also { c.bridgeCanonicalSequence = it + 1 }
    return durable.audio("main", sequence, c.targetRate, CapturePcm16.encode(samples16k))
  }

  override fun recoveryPrime(samples16k: FloatArray): RecoveryMutation {
    val pcm = CapturePcm16.encode(samples16k)
    val sequence = c.bridgePrimarySequence.also { c.bridgePrimarySequence = it + 1 }
    // The block is stored under "bridge_primary" first and is spliced into "main" only if that
    // write succeeded. The two rejection results show which step failed.
    if (!durable.audio("bridge_primary", sequence, c.targetRate, pcm)) return RecoveryMutation.SOURCE_REJECTED
    val spliced = durable.trySplice("main", "bridge_primary", samples16k.size.toLong(), "bridge_primary", samples16k.size.toLong())
    return if (spliced) RecoveryMutation.COMMITTED else RecoveryMutation.SPLICE_REJECTED
  }

  override fun recoveryReplace(samples16k: FloatArray): RecoveryMutation {
    val pcm = CapturePcm16.encode(samples16k)
    val sequence = c.bridgeCutSequence.also { c.bridgeCutSequence = it + 1 }
    if (!durable.audio("bridge_cut", sequence, c.targetRate, pcm)) return RecoveryMutation.SOURCE_REJECTED
    // Same two-step order as recoveryPrime, but with its own "bridge_cut" stream and counter.
    val spliced = durable.trySplice("main", "bridge_cut", samples16k.size.toLong(), "bridge_cut", samples16k.size.toLong())
    return if (spliced) RecoveryMutation.COMMITTED else RecoveryMutation.SPLICE_REJECTED
  }

  override fun ready(): Boolean = sink.ready(true)
  override fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean {
    val accepted = sink.audio(samples16k, captureStartNanos)
    // Kept only when the sink accepted it. The copy means later writes to the caller's array can't
    // change the stored block.
    if (accepted) synchronized(c.lock) { c.canonicalBlocks.add(samples16k.copyOf()) }
    return accepted
  }
  override fun invalidate(reason: String) {
    Log.w("audio", "bridge: Soniox candidate revoked ($reason)")
    // Local canonical state is dropped under the lock before the sink is told, so the stored
    // blocks and the valid flag change together.
    synchronized(c.lock) { c.canonicalValid = false; c.canonicalBlocks.clear() }
    sink.invalidate(reason)
  }
}
