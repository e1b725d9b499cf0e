package com.telrivio.core

enum class DurableClipState {
    NOT_REQUESTED,
    ENCODE_PENDING,
    UPLOAD_PENDING,
    LINK_PENDING,
    COMPLETE,
    PERMANENT_ERROR,
}
