/*
 * Persists whether onboarding has finished as a string flag in Prefs; only the exact value "true"
 * counts as complete.
 */
package ai.sysalia.windows.onboarding

import ai.sysalia.windows.data.Prefs

class OnboardingState(private val prefs: Prefs) {
    val isComplete: Boolean
        get() = prefs.get(KEY_COMPLETE) == "true"

    fun markComplete() = prefs.put(KEY_COMPLETE, "true")

    private companion object {
        const val KEY_COMPLETE = "onboardingComplete"
    }
}
