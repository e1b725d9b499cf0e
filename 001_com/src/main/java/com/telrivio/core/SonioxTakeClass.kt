package com.telrivio.core

/** Class of a recorded take. */
enum class SonioxTakeClass {
    /**
     * Declaration order fixes each entry's ordinal; append new classes at the end.
     */
    NORMAL,
    SLATE,
    COMMAND,
    ONBOARDING,
}
