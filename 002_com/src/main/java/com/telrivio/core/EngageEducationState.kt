/*
 * Immutable per-device reminder state keyed by device key; every update builds a new copy.
 */
package com.telrivio.core

data class EngageEducationState(
    val devices: Map<String, Device> = emptyMap(),
) {
    data class Device(
        /** Oldest first; true = the take was slow. Capped at [EngageEducation.WINDOW]. */
        val recentSlow: List<Boolean>,
        val lastShownAtMillis: Long?,
        val lastActiveAtMillis: Long,
    )
}
