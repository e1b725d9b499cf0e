package com.telrivio.core

/** Reference to the Soniox session of a take. */
data class SonioxSessionRef(
    val takeId: String,
    val durationMs: Int?,
    val localDay: String?,
    /** Context classification of the take's Soniox session; null when unknown. */
    val contextClassification: String? = null,
)
