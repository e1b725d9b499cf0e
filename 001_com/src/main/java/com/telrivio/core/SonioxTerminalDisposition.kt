package com.telrivio.core

/** Terminal disposition of a Soniox take, with its persisted wire value. */
enum class SonioxTerminalDisposition(val wire: String) {
    /**
     * Wire strings are persisted; renaming one makes stored records read back as STREAMING through
     * fromWire.
     */
    STREAMING("streaming"),
    FINALIZED_SONIOX("finalizedSoniox"),
    FELL_BACK_TO_GROQ("fellBackToGroq"),
    DEFERRED_TO_RECOVERY("deferredToRecovery"),
    LOST_RACE("lostRace"),
    SONIOX_ALREADY_COMPLETE("sonioxAlreadyComplete"),
    ROUTED_TO_GROQ_BATCH("routedToGroqBatch"),
    ADMITTED_COMPLETED("admittedCompleted"),
    USER_CANCELLED("userCancelled"),
    ;

    /**
     * Wire values must stay unique, because lookup returns the first match.
     */
    companion object {
        /** Looks up a disposition by wire value; an unknown or null value yields [STREAMING]. */
        fun fromWire(value: String?): SonioxTerminalDisposition =
            entries.firstOrNull { it.wire == value } ?: STREAMING
    }
}
