package com.telrivio.core

/**
 * Static copy for the "How this works" explainer on the Insights screen.
 */
object InsightsGuide {
    const val title = "How this works"

    /**
     * The + joins fold into a single compile-time constant string.
     */
    const val intro =
        "Sysalia notices the vague words you lean on when you dictate and " +
            "suggests sharper, more precise ones that fit your own sentences."

    /**
     * Listed in display order. This is a val, not const, because a list cannot be a compile-time
     * constant.
     */
    val steps = listOf(
        InsightsGuideStep(
            "Pick a sharper word",
            "Each suggestion offers a more precise word for one you overuse — " +
                "pick the one that fits, and it joins your list.",
        ),
        InsightsGuideStep("Practice it", "Sysalia brings your new words back over time, in your own sentences, so they stick."),
        InsightsGuideStep("Make it yours", "When you start using a word naturally in your dictation, it moves to “Adopted.”"),
    )
}
