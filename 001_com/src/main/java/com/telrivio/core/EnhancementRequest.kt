package com.telrivio.core

/**
 * Input to the enhancement pipeline.
 *
 * Every field past [mode] is optional; with all of them null the request
 * carries only the transcript, its cleanup hints and the formatting mode.
 */
data class EnhancementRequest(
    val rawTranscript: String,
    val hints: List<CleanupHint> = emptyList(),
    val mode: FormattingMode = FormattingMode.POLISHED,
    val systemOverride: String? = null,
    val userOverride: String? = null,
    val context: DestinationContext? = null,
    val chunk: ChunkInfo? = null,
    val boundaryRepair: BoundaryInfo? = null,
    // Transcription language code.
    val language: String? = null,
    // Chinese script mode.
    val scriptMode: String? = null,
    val takeId: String? = null,
)
