package ai.sysalia.windows.platform

/**
 * Candidate rates listed highest first, ending at 16 kHz.
 */
internal val JAVA_SOUND_CANDIDATE_RATES = intArrayOf(48_000, 44_100, 32_000, 16_000)
