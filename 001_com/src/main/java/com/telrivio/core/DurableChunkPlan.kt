package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

data class DurableChunkPlan(
    val recipeVersion: Int,
    val entries: List<DurableChunkPlanEntry>,
    val sealedTotalSamples: Long? = null
) {
    fun contentHash(): String {
        var hash = 1L
        hash = (hash * 31L) + recipeVersion
        // -1 stands for "not sealed", so an unsealed plan and one sealed at zero samples hash
        // differently.
        hash = (hash * 31L) + (sealedTotalSamples ?: -1L)
        // Entries are hashed in sequence order, so list order does not change the hash. Arithmetic
        // wraps silently on Long overflow, so this is a fingerprint for spotting changes and not a
        // collision-free key.
        entries.sortedBy(DurableChunkPlanEntry::sequence).forEach {
            hash = (hash * 31L) + it.sequence
            hash = (hash * 31L) + it.startSample
            hash = (hash * 31L) + it.endSampleExclusive
            hash = (hash * 31L) + it.sampleRate
            hash = (hash * 31L) + if (it.forced) 1 else 0
            hash = (hash * 31L) + it.overlapCarrySamples
            // String.hashCode is specified by the JVM, so the hash stays stable across runs. A
            // null resolution hashes as 0.
            hash = (hash * 31L) + (it.resolution?.hashCode() ?: 0)
        }
        // A negative hash prints as its 16-digit two's-complement hex form, not with a minus sign.
        return java.lang.Long.toHexString(hash)
    }

    /**
     * Validates this plan against the take's total sample count and chunking parameters. Every
     * failure throws a protocol conflict.
     */
    fun validateAgainst(
        totalSamples: Long,
        parameters: ChunkedTranscriptionParameters,
        expectedRecipeVersion: Int
    ) {
        if (recipeVersion !in DurableChunkingRecipe.SUPPORTED_VERSIONS) {
            conflict("unsupported recipe version $recipeVersion")
        }
        if (recipeVersion != expectedRecipeVersion) {
            conflict("plan recipe version $recipeVersion != take's recorded version $expectedRecipeVersion")
        }
        if (entries.isEmpty()) conflict("empty plan")
        entries.forEach { entry ->
            if (entry.sampleRate != parameters.sampleRate) {
                conflict("entry ${entry.sequence} sample rate ${entry.sampleRate} != ${parameters.sampleRate}")
            }
            if (entry.endSampleExclusive > totalSamples) {
                conflict("entry ${entry.sequence} range end ${entry.endSampleExclusive} exceeds audio $totalSamples")
            }
            entry.resolution?.let {
                if (it !in RESOLUTIONS) conflict("entry ${entry.sequence} has unknown resolution '$it'")
            }
        }
        // Sequences must be exactly 0, 1, 2, ... in list order, with no gaps or repeats.
        entries.forEachIndexed { index, entry ->
            if (entry.sequence != index) conflict("sequence ${entry.sequence} at position $index")
        }
        if (entries.first().startSample != 0L) conflict("first entry starts at ${entries.first().startSample}")
        // The value is truncated to Int. For example, 0.5 s at 16000 Hz gives 8000 samples.
        val overlap = (parameters.overlapSeconds * parameters.sampleRate).toInt()
        entries.forEach { entry ->
            val expectedCarry = minOf(overlap.toLong(), entry.endSampleExclusive - entry.startSample).toInt()
            if (entry.overlapCarrySamples != expectedCarry) {
                conflict(
                    "entry ${entry.sequence} carry ${entry.overlapCarrySamples} " +
                        "!= fixed overlap $expectedCarry"
                )
            }
        }
        for (index in 1 until entries.size) {
            val previous = entries[index - 1]
            // Each entry must start where the previous one's carried overlap begins. For example,
            // 0..48000 with carry 8000 means the next entry starts at 40000.
            val expectedStart = previous.endSampleExclusive - previous.overlapCarrySamples
            if (entries[index].startSample != expectedStart) {
                conflict("entry ${entries[index].sequence} starts at ${entries[index].startSample}, expected $expectedStart")
            }
            // The only case where an entry may end where the previous one ended. It must be the
            // final entry, be unforced, cover exactly the previous entry's carried tail and end at
            // the total. For example, previous 40000..48000 with carry 8000 allows a last entry
            // 40000..48000 when the total is 48000.
            val exactLiveAuthorableRetainedFinish =
                index == entries.size - 1 &&
                    entries[index].endSampleExclusive == previous.endSampleExclusive &&
                    entries[index].endSampleExclusive - entries[index].startSample ==
                        previous.overlapCarrySamples.toLong() &&
                    entries[index].endSampleExclusive == totalSamples &&
                    previous.overlapCarrySamples > 0 &&
                    !entries[index].forced
            if (entries[index].endSampleExclusive <= previous.endSampleExclusive &&
                !exactLiveAuthorableRetainedFinish
            ) {
                conflict(
                    "entry ${entries[index].sequence} end ${entries[index].endSampleExclusive} " +
                        "does not advance past ${previous.endSampleExclusive}"
                )
            }
        }
        // Only a sealed plan is checked for covering the whole take. An unsealed plan may stop
        // short of totalSamples.
        sealedTotalSamples?.let { total ->
            if (total != totalSamples) conflict("sealed total $total != recovered audio $totalSamples")
            if (entries.last().endSampleExclusive != total) {
                conflict("sealed plan does not cover the tail (${entries.last().endSampleExclusive} != $total)")
            }
        }
    }

    private fun conflict(detail: String): Nothing =
        throw DictateException.ProtocolConflict("chunk plan integrity conflict: $detail")

    companion object {
        const val RESOLUTION_COMPLETED = "completed"
        const val RESOLUTION_GATE_NO_SPEECH = "gateNoSpeech"
        const val RESOLUTION_FILTERED_NO_SPEECH = "filteredNoSpeech"
        val RESOLUTIONS = setOf(
            RESOLUTION_COMPLETED,
            RESOLUTION_GATE_NO_SPEECH,
            RESOLUTION_FILTERED_NO_SPEECH
        )

        fun encode(plan: DurableChunkPlan): String = JSONObject().apply {
            put("recipeVersion", plan.recipeVersion)
            // Absent optional fields are omitted rather than written as JSON null, and decode maps
            // a missing key back to null.
            plan.sealedTotalSamples?.let { put("sealedTotalSamples", it) }
            put("entries", JSONArray().also { array ->
                plan.entries.forEach { entry ->
                    array.put(JSONObject().apply {
                        put("sequence", entry.sequence)
                        put("startSample", entry.startSample)
                        put("endSampleExclusive", entry.endSampleExclusive)
                        put("sampleRate", entry.sampleRate)
                        put("forced", entry.forced)
                        put("overlapCarrySamples", entry.overlapCarrySamples)
                        entry.resolution?.let { put("resolution", it) }
                    })
                }
            })
        }.toString()

        fun decode(json: String): DurableChunkPlan {
            val root = JSONObject(json)
            val entries = root.getJSONArray("entries")
            return DurableChunkPlan(
                recipeVersion = root.getInt("recipeVersion"),
                entries = List(entries.length()) { index ->
                    entries.getJSONObject(index).let {
                        DurableChunkPlanEntry(
                            sequence = it.getInt("sequence"),
                            startSample = it.getLong("startSample"),
                            endSampleExclusive = it.getLong("endSampleExclusive"),
                            sampleRate = it.getInt("sampleRate"),
                            forced = it.getBoolean("forced"),
                            overlapCarrySamples = it.getInt("overlapCarrySamples"),
                            resolution = it.takeIf { json -> json.has("resolution") }
                                ?.getString("resolution")
                        )
                    }
                },
                sealedTotalSamples = root.takeIf { it.has("sealedTotalSamples") }
                    ?.getLong("sealedTotalSamples")
            )
        }

        /**
         * Derives a plan from legacy recorded ranges. Duplicate ranges for a sequence must agree,
         * coverage must start at zero, the sequence must have no gap, every adjacent overlap must
         * equal the fixed carry and every range must advance. Returns null when there are no ranges.
         */
        fun deriveFromRecordedRanges(
            ranges: List<DurableChunkRange>,
            recipeVersion: Int,
            parameters: ChunkedTranscriptionParameters,
            totalSamples: Long
        ): DurableChunkPlan? {
            // Duplicate records for a sequence are allowed only when they are all equal. Any
            // difference is a conflict.
            ranges.groupBy { it.sequence }.forEach { (sequence, values) ->
                if (values.distinct().size > 1) {
                    legacyConflict("contradictory duplicate recorded ranges for sequence $sequence")
                }
            }
            // The duplicates have already been shown equal, so keeping the first one loses
            // nothing.
            val ordered = ranges.distinctBy { it.sequence }.sortedBy { it.sequence }
            if (ordered.isEmpty()) return null
            if (ordered.first().sequence != 0) {
                legacyConflict("no recorded sequence 0 (first is ${ordered.first().sequence})")
            }
            if (ordered.first().startSample != 0L) {
                legacyConflict("sequence 0 starts at ${ordered.first().startSample}")
            }
            val entries = mutableListOf<DurableChunkPlanEntry>()
            val configuredOverlap = (parameters.overlapSeconds * parameters.sampleRate).toInt()
            ordered.forEachIndexed { index, range ->
                if (range.sequence != index) {
                    // Sequence 0 is checked above, so a mismatch here means a gap in the recorded
                    // sequences.
                    legacyConflict("recorded sequences skip from ${index - 1} to ${range.sequence}")
                }
                val next = ordered.getOrNull(index + 1)
                val rangeSamples = range.endSampleExclusive - range.startSample
                // This gives the same carry rule as validateAgainst, so the derived plan passes
                // that check.
                val fixedCarry = minOf(configuredOverlap.toLong(), rangeSamples).toInt()
                val carry = if (next != null) {
                    val overlap = range.endSampleExclusive - next.startSample
                    if (overlap != fixedCarry.toLong()) {
                        legacyConflict(
                            "recorded ranges ${range.sequence}/${next.sequence} overlap " +
                                "$overlap != fixed $fixedCarry"
                        )
                    }
                    if (next.endSampleExclusive <= range.endSampleExclusive) {
                        // A last range that lies exactly inside the retained overlap tail and ends
                        // at the total sample count is accepted.
                        val exactRetainedLiveFinalOverlap =
                            index + 1 == ordered.size - 1 &&
                                next.endSampleExclusive == range.endSampleExclusive &&
                                next.endSampleExclusive - next.startSample ==
                                    fixedCarry.toLong() &&
                                next.endSampleExclusive == totalSamples &&
                                fixedCarry > 0
                        if (!exactRetainedLiveFinalOverlap) {
                            legacyConflict(
                                "recorded range ${next.sequence} does not advance past " + "${range.sequence}"
                            )
                        }
                    }
                    // At this point this equals fixedCarry.
                    overlap.toInt()
                } else {
                    // The final range has no successor to measure against, so it gets the fixed
                    // carry.
                    fixedCarry
                }
                entries.add(
                    DurableChunkPlanEntry(
                        sequence = range.sequence,
                        startSample = range.startSample,
                        endSampleExclusive = range.endSampleExclusive,
                        sampleRate = range.sampleRate,
                        forced = false,
                        overlapCarrySamples = carry
                    )
                )
            }
            // The derived plan is left unsealed. Tail coverage is not checked here, and
            // resolutions are left unset.
            return DurableChunkPlan(recipeVersion, entries)
        }

        private fun legacyConflict(detail: String): Nothing = throw DictateException.ProtocolConflict(
            "legacy recorded ranges integrity conflict: $detail"
        )
    }
}
