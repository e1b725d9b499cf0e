package com.telrivio.core

/**
 * Incremental pull result: the pulled metas and the server [watermark], which may be null.
 */
data class SlateMetaDelta(val metas: List<SlateNoteMeta>, val watermark: String?)
