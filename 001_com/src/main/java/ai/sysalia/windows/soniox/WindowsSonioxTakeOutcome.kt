package ai.sysalia.windows.soniox

import com.telrivio.core.DurableChunkPlan
import com.telrivio.core.SonioxAcceptedResult

/**
 * Every take resolves to exactly one of these four cases, so a when over them with no else branch
 * must be updated whenever a case is added.
 */
sealed interface WindowsSonioxTakeOutcome {
    data class Accepted(
        val result: SonioxAcceptedResult,
        val contextTerms: List<String> = emptyList(),
    ) : WindowsSonioxTakeOutcome

    data class Parked(val reason: String) : WindowsSonioxTakeOutcome
    data class GroqAuthorized(
        val reason: String,
        val plan: DurableChunkPlan,
        val canonical: List<FloatArray>,
        val journalOnly: Boolean,
        val verifyCanonicalIdentity: Boolean = true,
    ) : WindowsSonioxTakeOutcome
    data object Discarded : WindowsSonioxTakeOutcome
}
