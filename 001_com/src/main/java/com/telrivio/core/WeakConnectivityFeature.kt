package com.telrivio.core

import java.util.UUID

object WeakConnectivityFeature {
    const val DEFAULT_ENABLED = true
    const val DEFAULT_DRAIN_ENABLED = true
    const val JOURNAL_VERSION = 3
    const val RECIPE_VERSION = 4
    /**
     * Without an adapter, Release build constants decide.
     */
    fun isEnabled(adapter: WeakConnectivityBuildAdapter = WeakConnectivityBuildAdapter.Release) = adapter.enabled
    fun shouldDrainExisting(adapter: WeakConnectivityBuildAdapter = WeakConnectivityBuildAdapter.Release) =
        adapter.drainExisting
    /**
     * Lowercased random UUID string, giving a consistent id form.
     */
    fun newTakeId(): String = UUID.randomUUID().toString().lowercase()
}
