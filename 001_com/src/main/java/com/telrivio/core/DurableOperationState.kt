package com.telrivio.core

/** Phases of a durable operation. */
enum class DurableOperationState {
    PENDING,
    ATTEMPTED,
    REQUEST_PERSISTED,
    RESPONSE_RECEIVED,
    RESULT_CHECKPOINTED,
    FINALIZED_LOCALLY,
    ACK_PENDING,
    ACKED,
}
