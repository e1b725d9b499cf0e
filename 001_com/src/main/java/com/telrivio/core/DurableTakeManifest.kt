package com.telrivio.core

data class DurableTakeManifest(
    val version: Int = 3,
    val recipeVersion: Int = 4,
    val generation: Long = 0L,
    val takeId: String,
    val owner: DurableTakeOwner,
    val mode: DurableTakeMode = DurableTakeMode.NORMAL,
    val recoveryPolicy: TakeRecoveryPolicy,
    val startRecipe: DurableTakeStartRecipe,
    val state: DurableTakeState = DurableTakeState.STARTING,
    val createdAtEpochMs: Long,
    val journalBytes: Long = 0L,
    val sealedPcmBytes: Long = 0L,
    val sealedPcmSha256: String = "",
    val lastRecordSequence: Long = -1L,
    val lastError: String = "",
) {
    /**
     * Construction throws IllegalArgumentException unless manifest and recipe agree on mode, slate
     * purpose and destination.
     */
    init {
        require(startRecipe.mode == mode)
        require((mode == DurableTakeMode.SLATE) == (startRecipe.purpose == DurableTakePurpose.SLATE)) {
            "take mode and start-time recovery purpose disagree"
        }
        // LIVE_SINK_ONLY is allowed exactly when the destination is SLATE_BY_STABLE_ID; either one
        // alone is rejected.
        require((recoveryPolicy == TakeRecoveryPolicy.LIVE_SINK_ONLY) ==
            (startRecipe.destinationPolicy == DurableDestinationPolicy.SLATE_BY_STABLE_ID)) {
            "recovery policy and immutable destination disagree"
        }
    }

    /**
     * Only COMPLETED and TOMBSTONED count as resolved; STARTING and every other state stay
     * unresolved.
     */
    val isUnresolved: Boolean
        get() = state !in setOf(DurableTakeState.COMPLETED, DurableTakeState.TOMBSTONED)

    /**
     * The same user under a different session generation does not own the take.
     */
    fun isOwnedBy(userId: String, sessionGeneration: Long): Boolean =
        owner.userId == userId && owner.sessionGeneration == sessionGeneration
}
