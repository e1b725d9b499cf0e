package com.telrivio.core

/**
 * 按顺序吸收 `final` token,覆写 `non-final` 临时尾。
 *
 * 只维护“已提交 final 序列 + 当前最新非 final 尾”。
 */
class SonioxTranscriptAssembler(
    val maxRetainedTokens: Int = 4_096,
) {
    /** 按顺序拼接的 `final` token 文本。 */
    var committedFinal: String = ""
        private set

    /** 最近一帧里的 `non-final` 尾(可被下一帧整体覆盖)。 */
    var nonFinalSuffix: String = ""
        private set

    /** 已收到的 `final` token,最多保留 [maxRetainedTokens] 个。 */
    val finalTokens: MutableList<SonioxToken> = mutableListOf()

    /** 最近一次收到的非空 `final_audio_proc_ms`。 */
    var finalAudioProcMs: Int? = null
        private set

    val aggregates: SonioxTokenAggregates = SonioxTokenAggregates()

    val internalPreview: String
        get() = committedFinal + nonFinalSuffix

    val detectedLanguage: String?
        get() = aggregates.dominantLanguage

    fun ingest(frame: SonioxResultFrame) {
        // A null value keeps the previous one.
        frame.finalAudioProcMs?.let { finalAudioProcMs = it }
        val suffix = StringBuilder()
        for (token in frame.tokens) {
            if (token.isFinal) {
                committedFinal += token.text
                aggregates.ingest(token)
                // Past the cap, tokens still extend committedFinal and aggregates; only this list
                // stops growing.
                if (finalTokens.size < maxRetainedTokens) finalTokens += token
            } else {
                suffix.append(token.text)
            }
        }
        // Replaced, not appended: a frame with no non-final tokens clears the tail, so each
        // frame's non-final run fully supersedes the previous one.
        nonFinalSuffix = suffix.toString()
    }
}
