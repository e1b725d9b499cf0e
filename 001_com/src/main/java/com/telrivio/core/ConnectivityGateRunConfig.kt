package com.telrivio.core

import java.io.File

data class ConnectivityGateRunConfig(
    val outputFile: File,
    val phase: String,
    val platform: String,
    val provider: String,
    val scenario: String,
    val pairId: String,
    val arm: String,
    val featureEnabled: Boolean,
    val binaryId: String,
    val deviceId: String,
    val inputRoute: String,
    val pairOrder: String,
    val pairIndex: Int,
) {
    /**
     * Validation runs at construction, so append never sees these invalid values. phase, pairId,
     * binaryId, deviceId and inputRoute are not checked and may be blank.
     */
    init {
        require(outputFile.path.isNotBlank())
        require(platform.isNotBlank())
        require(provider == "groq" || provider == "deterministic_local")
        require(scenario.isNotBlank())
        require(arm == "control" || arm == "candidate")
        require(pairOrder == "control_candidate" || pairOrder == "candidate_control")
        require(pairIndex >= 0)
    }
}
