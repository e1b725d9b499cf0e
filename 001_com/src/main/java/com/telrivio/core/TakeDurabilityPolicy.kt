package com.telrivio.core

object TakeDurabilityPolicy {
    /**
     * Exhaustive with no else, so a new mode will not compile until it is classified here.
     */
    fun isEligible(mode: DurableTakeMode): Boolean = when (mode) {
        DurableTakeMode.NORMAL, DurableTakeMode.SLATE -> true
        DurableTakeMode.COMMAND, DurableTakeMode.ONBOARDING_SANDBOX -> false
    }
}
