package com.telrivio.core

/** Durability state of a take. */
enum class DurableTakeState {
    /**
     * Declaration order fixes each constant's ordinal, so inserting or moving entries changes it.
     */
    STARTING, RECORDING, STOPPING, RECORDED_LOCAL, QUEUED, TRANSCRIBING,
    WAITING_FOR_AUTH, WAITING_FOR_QUOTA, RETRYABLE_ERROR, PERMANENT_ERROR,
    COMPLETED, TOMBSTONED, DURABILITY_FAILED,
}
