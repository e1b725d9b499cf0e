/*
 * A Windows Soniox ready state: Terminal carries nothing, while Piggyback bundles final evidence,
 * a session reference and context terms.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxFinalEvidence
import com.telrivio.core.SonioxSessionRef

internal sealed interface WindowsSonioxReady {
    data object Terminal : WindowsSonioxReady
    data class Piggyback(
        val evidence: SonioxFinalEvidence,
        val sessionRef: SonioxSessionRef,
        val contextTerms: List<String>,
    ) : WindowsSonioxReady
}
