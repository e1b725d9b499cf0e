/*
 * The two routes that SonioxCompletionRouter.route can return.
 */
package com.telrivio.core

internal enum class SonioxCompletionRoute {
    ENHANCE_PIGGYBACK,
    COMPLETE_FIRST
}
