package com.telrivio.core

/**
 * detectedLanguage may be null, so callers must handle results without one.
 */
data class SonioxAcceptedResult(val text: String, val detectedLanguage: String?)
