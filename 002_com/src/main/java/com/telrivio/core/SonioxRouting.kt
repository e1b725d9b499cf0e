/*
 * Both timing constants are in milliseconds: six minutes for the hint refresh lead and thirty
 * seconds for the re-arm interval.
 */
package com.telrivio.core

const val SONIOX_HINT_REFRESH_LEAD_MS: Long = 6 * 60 * 1000L
const val SONIOX_REARM_MIN_INTERVAL_MS: Long = 30 * 1000L
