package ai.sysalia.windows.platform

data class CaptureStartPlan(val token: Long, val topology: CaptureTopology) {
    companion object {
        /**
         * Token 0 with UNKNOWN topology is the default that AudioCapture.prepareTake returns.
         */
        val UNKNOWN = CaptureStartPlan(0L, CaptureTopology.UNKNOWN)
    }
}
