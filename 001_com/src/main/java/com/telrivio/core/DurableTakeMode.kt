package com.telrivio.core

/**
 * Must equal startRecipe.mode; SLATE also requires the recipe's purpose to be SLATE.
 */
enum class DurableTakeMode {
    NORMAL,
    SLATE,
    COMMAND,
    ONBOARDING_SANDBOX,
}
