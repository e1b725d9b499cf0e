package com.telrivio.core

/**
 * [title] heads one explainer step; [detail] holds its explanatory sentence.
 */
data class InsightsGuideStep(val title: String, val detail: String)
