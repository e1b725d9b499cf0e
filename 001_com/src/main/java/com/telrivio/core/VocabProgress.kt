package com.telrivio.core

/**
 * The user's vocabulary points and weekly streak.
 */
data class VocabProgress(
    val points: Int,
    val streakWeeks: Int,
    val bestStreak: Int,
    val lastActionWeek: String?,
) {
    /** The progress after a commit, plus the points that commit awarded. */
    data class Reward(
        val progress: VocabProgress,
        val awarded: Int,
        val varietyBonus: Boolean,
    )

    companion object {
        /** No points and no streak yet. */
        val empty: VocabProgress = VocabProgress(points = 0, streakWeeks = 0, bestStreak = 0, lastActionWeek = null)
    }
}
