package com.telrivio.core

/**
 * Input to an enhancement call.
 *
 * @param rawTranscript The speech-to-text output to clean up.
 * @param hints Optional cleanup hints.
 * @param mode The desired output shape.
 * @param systemOverride Replacement system prompt, or null.
 * @param userOverride Replacement user prompt, or null.
 * @param context Where the text will be pasted.
 * @param chunk Position within a multi-chunk session.
 * @param boundaryRepair Boundary information for repairing chunk joins, or null.
 * @param language Tag of the spoken language, or null when unknown.
 * @param scriptMode Output script preference, or null.
 * @param sonioxSession Optional Soniox session reference.
 * @param onSonioxComplete Optional callback taking two strings once the Soniox session is done.
 * @param takeId Identifier of the dictation attempt that produced this request.
 * @param cleanupRoute Cleanup route decision, or null when none was made.
 * @param openingCheck Optional opening-check attachment.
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
    val language: String? = null,
    val scriptMode: String? = null,
    val sonioxSession: SonioxSessionRef? = null,
    val onSonioxComplete: ((id: String, closeReason: String) -> Unit)? = null,
    val takeId: String? = null,
    val cleanupRoute: CleanupRoute? = null,
    val openingCheck: OpeningCheckAttachment? = null,
    /**
     * True when the request belongs to a live preview rather than a final result.
     */
    val preview: Boolean = false,
)
