package com.telrivio.core

/** What was fed into the model and what came out. */
data class BiasTrace(
    val tier: String,
    val promptTerms: List<String> = emptyList(),
    val hintTerms: List<String> = emptyList(),
    val echoTerms: List<String> = emptyList(),
    val contextTerms: List<String> = emptyList(),
    val recoveredConfusions: List<ASRReconciler.Replacement> = emptyList(),
    /** Word counts of pass1/pass2/postFilter (pass1/pass2 may be null). */
    val asrWordCounts: ASRWordCounts? = null,
    /** Diagnostic: how the tail merge ended. */
    val tailOutcome: String? = null,
) {
    /**
     * pass1 and pass2 may be null, while postFilter is always set whenever asrWordCounts is
     * present.
     */
    data class ASRWordCounts(val pass1: Int?, val pass2: Int?, val postFilter: Int)
}
