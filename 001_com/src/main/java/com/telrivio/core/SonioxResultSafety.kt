package com.telrivio.core

import kotlin.math.abs

/**
 * Final response safety verdict for one completed Soniox segment, based on stream evidence.
 */
object SonioxResultSafety {
    enum class Reason(val wire: String) {
        EMPTY_RESULT("emptyResult"),
        NON_MONOTONIC_TIMESTAMPS("nonMonotonicTimestamps"),
        TIMESTAMP_OUT_OF_RANGE("timestampOutOfRange"),
        PROC_COVERAGE_IMPLAUSIBLE("procCoverageImplausible"),
        TRUNCATED_TAIL("truncatedTail"),
        LOW_CONFIDENCE_FAINT("lowConfidenceFaint"),
        CANNED_ARTIFACT("cannedArtifact"),
        LANGUAGE_ESCAPED_SET("languageEscapedSet"),
        /** Not produced by [evaluate]. */
        CONTEXT_INSERTION("contextInsertion"),
    }

    sealed interface Verdict {
        data object Accept : Verdict
        data class Reject(val reason: Reason) : Verdict
    }

    const val timestampOverrunSlackSeconds = 2.0
    /** Tolerance for finalAudioProcMs running past the recorded duration. */
    const val procCoverageSlackSeconds = 3.0
    const val faintMeanConfidence = 0.30
    const val faintMinWords = 4
    /** Minimum audio left after finalAudioProcMs for the tail to count as truncated. */
    const val tailCoverageShortfallSeconds = 5.0
    /** How close finalAudioProcMs must be to the last token end. */
    const val tailProcMatchSeconds = 2.0

    /**
     * Checks run in this order and the first failure decides, so each rejected result carries
     * exactly one reason.
     */
    fun evaluate(evidence: SonioxFinalEvidence): Verdict {
        val text = evidence.text.trim()
        if (text.isEmpty()) return Verdict.Reject(Reason.EMPTY_RESULT)

        timestampReason(evidence)?.let { return Verdict.Reject(it) }

        // Truncated tail is checked before canned text matching.
        if (isTruncatedTail(evidence)) return Verdict.Reject(Reason.TRUNCATED_TAIL)

        if (isCanned(text)) return Verdict.Reject(Reason.CANNED_ARTIFACT)
        if (isFaint(evidence, text)) return Verdict.Reject(Reason.LOW_CONFIDENCE_FAINT)
        if (languageEscapesAdmittedSet(evidence)) return Verdict.Reject(Reason.LANGUAGE_ESCAPED_SET)
        return Verdict.Accept
    }

    private fun timestampReason(evidence: SonioxFinalEvidence): Reason? {
        val aggregates = evidence.aggregates
        if (aggregates.monotonicityViolated) return Reason.NON_MONOTONIC_TIMESTAMPS
        // A missing minimum start counts as 0, so results without token timings pass this check.
        val minimumStart = aggregates.minStartMs ?: 0
        if (minimumStart < 0) return Reason.TIMESTAMP_OUT_OF_RANGE

        // A zero or negative duration skips both checks below, since there is nothing to bound
        // against.
        if (evidence.audioDurationSeconds > 0) {
            val durationMs = evidence.audioDurationSeconds * 1_000.0
            val maximumEnd = aggregates.maxEndMs ?: 0
            // For a 10 s recording, tokens may end up to 12000 ms before being rejected.
            if (maximumEnd.toDouble() > durationMs + timestampOverrunSlackSeconds * 1_000.0) {
                return Reason.TIMESTAMP_OUT_OF_RANGE
            }
            val audioProc = evidence.finalAudioProcMs ?: 0
            if (audioProc.toDouble() > durationMs + procCoverageSlackSeconds * 1_000.0) {
                return Reason.PROC_COVERAGE_IMPLAUSIBLE
            }
        }
        return null
    }

    private fun isTruncatedTail(evidence: SonioxFinalEvidence): Boolean {
        val proc = evidence.finalAudioProcMs ?: return false
        val tokenEnd = evidence.aggregates.maxEndMs ?: return false
        if (evidence.audioDurationSeconds <= 0) return false
        val procSeconds = proc / 1_000.0
        val lastTokenSeconds = tokenEnd / 1_000.0
        // For a 20 s recording with proc at 8000 ms, 12 s remain, which is more than 5. If the
        // last token ends at 7000 ms (within 2 s of proc), the tail counts as truncated.
        if (evidence.audioDurationSeconds - procSeconds <= tailCoverageShortfallSeconds) return false
        return abs(procSeconds - lastTokenSeconds) <= tailProcMatchSeconds
    }

    private fun isCanned(text: String): Boolean {
        val normalized = HallucinationFilter.normalize(text)
        // Text that normalizes to nothing is never treated as canned.
        if (normalized.isEmpty()) return false
        return HallucinationFilter.cannedArtifacts.contains(normalized) ||
            HallucinationFilter.isCannedOutroRemix(normalized)
    }

    private fun isFaint(evidence: SonioxFinalEvidence, text: String): Boolean {
        // Blank pieces from leading whitespace are not counted as words.
        val wordCount = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        if (wordCount < faintMinWords) return false
        // Missing mean confidence never counts as faint.
        return (evidence.aggregates.meanConfidence ?: return false) < faintMeanConfidence
    }

    private fun languageEscapesAdmittedSet(evidence: SonioxFinalEvidence): Boolean {
        val dominant = evidence.aggregates.dominantLanguage ?: return false
        // An empty admitted set imposes no language restriction.
        if (evidence.admittedLanguages.isEmpty()) return false
        val admittedBases = evidence.admittedLanguages
            .map(SonioxTokenAggregates::baseLanguageCode)
            .toSet()
        // Both sides are compared by base code, not by the full language code.
        return SonioxTokenAggregates.baseLanguageCode(dominant) !in admittedBases
    }
}
