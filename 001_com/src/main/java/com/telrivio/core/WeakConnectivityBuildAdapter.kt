package com.telrivio.core

fun interface WeakConnectivityBuildAdapter {
    fun read(): Boolean
    val enabled: Boolean get() = read()
    /**
     * Draining follows enabled unless overridden; Release reads both from WeakConnectivityFeature
     * constants.
     */
    val drainExisting: Boolean get() = enabled

    data object Release : WeakConnectivityBuildAdapter {
        override fun read() = WeakConnectivityFeature.DEFAULT_ENABLED
        override val drainExisting: Boolean get() = WeakConnectivityFeature.DEFAULT_DRAIN_ENABLED
    }
}
