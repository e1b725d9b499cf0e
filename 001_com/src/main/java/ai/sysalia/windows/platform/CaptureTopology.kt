package ai.sysalia.windows.platform

/**
 * UNKNOWN is the topology carried by CaptureStartPlan.UNKNOWN.
 */
enum class CaptureTopology { SINGLE_SOURCE, D187B_BRIDGE, UNKNOWN }
