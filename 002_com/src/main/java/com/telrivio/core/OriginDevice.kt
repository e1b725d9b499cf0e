/*
 * Names the machine a history record was dictated on.
 */
package com.telrivio.core

object OriginDevice {
    /**
     * The machine name as stored in a history record's origin: trimmed, with runs of whitespace
     * folded to one space; null or blank gives "".
     */
    fun normalizedName(raw: String?): String = raw?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
}
