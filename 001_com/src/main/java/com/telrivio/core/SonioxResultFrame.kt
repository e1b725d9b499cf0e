package com.telrivio.core

/**
 * One decoded Soniox result frame. `finalAudioProcMs` is optional and may be
 * absent or null.
 */
data class SonioxResultFrame(
    val tokens: List<SonioxToken>,
    val finalAudioProcMs: Int? = null,
    val finished: Boolean = false,
)
