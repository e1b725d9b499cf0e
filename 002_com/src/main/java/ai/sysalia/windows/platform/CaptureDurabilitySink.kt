/*
 * Persists owned PCM per source id in a journal. It edits stored sources afterwards by truncating
 * them, resetting or replacing a prefix, or splicing two sources into a new one. Each operation
 * reports success as a Boolean.
 */
package ai.sysalia.windows.platform

import com.telrivio.core.JournalIntegritySnapshot

/** Durable handoff for owned capture PCM. */
interface CaptureDurabilitySink {
    /**
     * Each chunk carries its own sample rate, whereas truncate() counts PCM bytes and the prefix
     * and splice operations count samples at 16 kHz. Offsets must be converted to the unit each
     * call expects.
     */
    fun audio(
        sourceId: String,
        sourceSequence: Long,
        sampleRate: Int,
        ownedPcm16Le: ByteArray,
    ): Boolean

    /** Whether the journal is accepting audio; true by default. */
    fun journalAccepting(): Boolean = true

    /** Truncate [sourceId] to [pcmBytes] of PCM16LE data. */
    fun truncate(sourceId: String, pcmBytes: Long): Boolean

    /**
     * Reset [targetSourceId], or replace its prefix below
     * [replacementPrefixSamplesAt16k] from [replacementSourceId].
     */
    fun resetOrReplacePrefix(
        targetSourceId: String,
        replacementSourceId: String?,
        replacementPrefixSamplesAt16k: Long,
    ): Boolean

    /**
     * Compose [outputSourceId] from [leftSourceId]'s first
     * [leftKeepSamplesAt16k] samples followed by [rightSourceId] after
     * skipping its first [rightSkipSamplesAt16k] samples.
     */
    fun splice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean

    /** Same as [splice], reporting failure as false. */
    fun trySplice(
        outputSourceId: String,
        leftSourceId: String,
        leftKeepSamplesAt16k: Long,
        rightSourceId: String,
        rightSkipSamplesAt16k: Long,
    ): Boolean

    /** Current journal integrity snapshot; null by default. */
    fun journalHealth(): JournalIntegritySnapshot? = null
}
