package com.telrivio.core

import org.json.JSONArray
import org.json.JSONObject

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
 * @param onSonioxComplete Optional callback taking the completion state and the winner state (null when absent) once the Soniox session is done.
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
    val onSonioxComplete: ((id: String, closeReason: String?) -> Unit)? = null,
    val takeId: String? = null,
    val cleanupRoute: CleanupRoute? = null,
    val openingCheck: OpeningCheckAttachment? = null,
    /**
     * True when the request belongs to a live preview rather than a final result.
     */
    val preview: Boolean = false,
) {
    /** The `enhance` request body. */
    fun toJson(): JSONObject {
        val request = this
        return JSONObject().apply {
            put("rawTranscript", request.rawTranscript)
            put("hints", JSONArray().apply { request.hints.forEach { put(BackendProvider.hintJson(it)) } })
            put("mode", request.mode.raw)
            request.systemOverride?.let { put("system", it) }
            request.userOverride?.let { put("userOverride", it) }
            request.chunk?.let { c ->
                put("chunk", JSONObject().apply {
                    put("index", c.index); put("startsMidThought", c.startsMidThought)
                    put("endsMidThought", c.endsMidThought); put("previousContext", c.previousContext)
                    put("nextContext", c.nextContext); put("retry", c.retry)
                })
            }
            request.boundaryRepair?.let { b -> put("boundaryRepair", JSONObject().apply { put("left", b.left); put("right", b.right) }) }
            // Context is left out entirely unless isMeaningful holds, so the server never receives
            // an empty context object.
            request.context?.takeIf { it.isMeaningful }?.let { ctx ->
                put("context", JSONObject().apply {
                    put("kind", ctx.kind.wire); put("app", ctx.app); put("field", ctx.field); put("sample", ctx.sample)
                })
            }
            // The language is only sent when it is not English.
            request.language?.takeIf { !DictationPipeline.isEnglishLang(it) }?.let { put("language", it) }
            request.scriptMode?.let { put("scriptMode", it) }
            // The preview key is absent rather than false for normal requests.
            if (request.preview) put("preview", true)
            request.sonioxSession?.let { s ->
                put("sonioxSession", JSONObject().apply {
                    put("take_id", s.takeId)
                    s.durationMs?.let { put("duration_ms", it) }
                    s.localDay?.let { put("local_day", it) }
                    s.contextClassification?.let { put("context_classification", it) }
                })
            }
            request.openingCheck?.let { oc ->
                put("openingCheck", JSONObject().apply { put("words", oc.words); put("prefix_ms", oc.prefixMs) })
            }
        }
    }
}
