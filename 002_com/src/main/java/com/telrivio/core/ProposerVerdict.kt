/*
 * Three proposer verdicts, each carrying the lowercase token it serializes as.
 */
package com.telrivio.core

/**
 * Proposer verdict; [wire] is its serialized token.
 */
enum class ProposerVerdict(val wire: String) {
    ACCEPTED("accepted"),
    DENY("deny"),
    SILENCE("silence"),
}
