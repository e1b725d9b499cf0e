package com.telrivio.core

/** Size limits for durable prompt terms. */
internal object DurablePromptTerms {
    const val MAX_COUNT = 16
    private const val MAX_TERM_BYTES = 256
    private const val MAX_TOTAL_BYTES = 4096

    fun requireValid(values: List<String>) {
        // An empty list passes.
        require(values.size <= MAX_COUNT) { "too many durable prompt terms" }
        var total = 0
        values.forEach { value ->
            val bytes = value.toByteArray(Charsets.UTF_8).size
            // The limit counts UTF-8 bytes, not characters. For example, 100 three-byte characters
            // are 300 bytes, which exceeds 256.
            require(value.isNotBlank() && bytes <= MAX_TERM_BYTES) { "invalid durable prompt term" }
            total += bytes
        }
        require(total <= MAX_TOTAL_BYTES) { "durable prompt terms exceed byte cap" }
    }
}
