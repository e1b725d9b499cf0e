package ai.sysalia.windows.onboarding

import ai.sysalia.windows.data.Prefs

/**
 * Persists whether the user has completed the first-run onboarding so it's shown only once.
 */
class OnboardingState(private val prefs: Prefs) {
    /**
     * Any stored value other than the exact string "true" counts as not complete.
     */
    fun isComplete(): Boolean = prefs.get(KEY_COMPLETE) == "true"

    fun markComplete(): Boolean = prefs.put(KEY_COMPLETE, "true")

    private companion object {
        const val KEY_COMPLETE = "onboardingComplete"
    }
}
