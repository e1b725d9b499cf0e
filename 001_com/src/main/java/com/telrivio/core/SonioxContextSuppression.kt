package com.telrivio.core

/** Per-id adverse counts; an id is suppressed once it reaches [ADVERSE_THRESHOLD]. */
data class SonioxContextSuppression(val records: Map<String, Record> = emptyMap()) {
    data class Record(val adverseCount: Int, val lastAdverseAt: Double)

    /**
     * Ids with one adverse count keep a record but are not counted here until they reach the
     * threshold.
     */
    val suppressedCount: Int get() = records.values.count { it.adverseCount >= ADVERSE_THRESHOLD }

    @JvmName("isSuppressed_kK2NNqY")
    fun isSuppressed(id: String): Boolean = (records[id]?.adverseCount ?: 0) >= ADVERSE_THRESHOLD

    companion object {
        /**
         * An id with no record counts as zero, so two adverse counts are needed before
         * suppression.
         */
        const val ADVERSE_THRESHOLD = 2
    }
}
