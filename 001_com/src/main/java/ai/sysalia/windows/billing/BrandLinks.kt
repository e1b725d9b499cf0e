package ai.sysalia.windows.billing

/** Canonical brand links surfaced in the panel. */
object BrandLinks {
    /**
     * No trailing slash; the paths below add their own leading slash.
     */
    const val HOST = "https://dictation.example"
    const val ACCOUNT = "$HOST/account"
    const val PRICING = "$HOST/pricing"
}
