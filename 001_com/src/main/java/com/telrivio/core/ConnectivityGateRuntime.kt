package com.telrivio.core

import java.io.FileOutputStream
import java.io.IOException

object ConnectivityGateRuntime {
    /**
     * Volatile so a config set on one thread is seen by append on others.
     */
    @Volatile
    private var config: ConnectivityGateRunConfig? = null
    private val writeLock = Any()

    fun configure(value: ConnectivityGateRunConfig?) { config = value }

    fun append(trace: TakeTimingTrace, integrity: CaptureIntegrity) {
        // Read once so a concurrent configure(null) cannot change it mid-call. Null makes append a
        // no-op.
        val active = config ?: return
        val line = trace.gateJsonLine(
            active.phase, active.platform, active.provider, active.scenario, active.pairId,
            active.arm, active.featureEnabled, active.binaryId, active.deviceId,
            active.inputRoute, active.pairOrder, active.pairIndex, integrity,
        )
        // Serializes appends within this process so lines do not interleave.
        synchronized(writeLock) {
            val directory = active.outputFile.absoluteFile.parentFile
            if (directory != null && !directory.exists() && !directory.mkdirs())
                throw IOException("cannot create connectivity gate output directory")
            FileOutputStream(active.outputFile, true).use { output ->
                output.write(line.toByteArray(Charsets.UTF_8))
                output.write('\n'.code)
                output.flush()
                // Syncs data and metadata to storage before returning.
                output.channel.force(true)
            }
        }
    }
}
