/*
 * What the term proposer answered for one take: its proposals, its overall verdict and its
 * keep/drop votes on the candidates that were sent.
 */
package com.telrivio.core

/**
 * [verdict] is null when the answer carried none (or an unknown one); [candidateVerdicts] is
 * keyed by the lowercased candidate term.
 */
data class TermProposerAnswer(
    val proposals: List<TermProposal>,
    val verdict: ProposerVerdict?,
    val candidateVerdicts: Map<String, Boolean>,
)
