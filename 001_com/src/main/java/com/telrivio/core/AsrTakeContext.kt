package com.telrivio.core

import java.time.LocalDate
import java.time.format.DateTimeFormatter

data class AsrTakeContext(
    val takeId: String,
    val localDay: String,
) {
    init {
        // matches() needs the whole string, so uppercase hex or braces are rejected.
        require(TAKE_ID.matches(takeId)) { "takeId must be a lowercase RFC-4122 UUID" }
        // ISO_LOCAL_DATE parses strictly, so impossible calendar days fail.
        require(runCatching { LocalDate.parse(localDay, DateTimeFormatter.ISO_LOCAL_DATE) }.isSuccess) {
            "localDay must be yyyy-MM-dd"
        }
    }

    companion object {
        /**
         * The default is today in the system default time zone.
         */
        fun new(localDay: String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)): AsrTakeContext =
            AsrTakeContext(takeId = WeakConnectivityFeature.newTakeId(), localDay = localDay)

        private val TAKE_ID =
            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
