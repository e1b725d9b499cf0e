/*
 * Defines plain data holders for a user's referral-program state and for facts about the user with
 * their supporting evidence quotes; no state is shared and no call order is needed.
 */
package com.telrivio.core

object SupabaseSync {

    /** The user's referral-program state. */
    data class ReferralState(
        val code: String,
        val qualifiedCount: Int,
        val pendingCount: Int,
        val cap: Int,
        val bonusWords: Int,
        val proMonthsEarned: Int,
        val complimentaryUntil: String?,
    ) {
        // Bonus words converted to minutes at 133 words per minute.
        val bonusMinutes: Int get() = Math.round(bonusWords / 133.0).toInt()
        /**
         * Builds the share link from the host plus "/r/" and the code, so host "h" and code "ABC"
         * give "h/r/ABC".
         */
        fun shareUrl(host: String = "https://share.example") = "$host/r/$code"
    }

    /**
     * Each fact carries any number of Evidence entries, including none.
     */
    data class UserFact(
        val id: String,
        val category: String,
        val fact: String,
        val status: String,
        val confidence: Int,
        val evidence: List<Evidence>,
    ) {
        /** One evidence quote backing a fact. */
        data class Evidence(
            val src: String,
            val quote: String?,
            val at: String?,
        )
    }
}
