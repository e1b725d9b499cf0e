package com.telrivio.core

sealed interface SonioxFrame {
    data class Result(val frame: SonioxResultFrame) : SonioxFrame
    data class Error(val code: Int, val message: String, val type: SonioxProviderErrorType? = null) : SonioxFrame
    /**
     * Malformed is one shared instance carrying no payload, unlike Result and Error.
     */
    data object Malformed : SonioxFrame
}
