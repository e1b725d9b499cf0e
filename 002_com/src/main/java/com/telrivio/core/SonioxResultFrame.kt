package com.telrivio.core

/**
 * One decoded Soniox result frame, carrying both its tokens and the
 * `final_audio_proc_ms` cursor it reported.
 *
 * @param finalAudioProcMs milliseconds of audio the final stream has processed,
 *   as reported by this frame. Null when the frame omitted it.
 */
data class SonioxResultFrame(
    val tokens: List<SonioxToken>,
    val finalAudioProcMs: Int? = null,
    /** True for the terminal frame. */
    val finished: Boolean = false,
)
