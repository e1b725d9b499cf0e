package com.telrivio.core

data class ReviewItem(
    val word: String,
    val replaces: String?,
    val exampleSentence: String,
    val exampleSpan: String?,
    val reviewStage: Int,
    val nextReviewAt: String?,
) {
    val id: String get() = word.lowercase()

    val clozePrompt: String? get() {
        // Leading and trailing whitespace is ignored on both parts before blanking.
        val sentence = exampleSentence.trim()
        val span = exampleSpan?.trim()
        if (sentence.isEmpty() || span.isNullOrEmpty()) return null
        val blanked = clozeBlank(sentence, span)
        // An unchanged sentence means nothing was blanked, so no cloze prompt is offered.
        return if (blanked == sentence) null else blanked
    }
}
