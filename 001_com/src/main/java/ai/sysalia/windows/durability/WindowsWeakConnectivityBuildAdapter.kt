package ai.sysalia.windows.durability

import com.telrivio.core.WeakConnectivityBuildAdapter

/**
 * Weak-connectivity build adapters for Windows: the release adapter, plus injected ones for tests
 * and benchmarks.
 */
object WindowsWeakConnectivityBuildAdapter {
    val Release: WeakConnectivityBuildAdapter = WeakConnectivityBuildAdapter.Release

    private class Injected(
        private val value: Boolean,
        override val drainExisting: Boolean,
    ) : WeakConnectivityBuildAdapter {
        /**
         * Always returns the fixed injected value.
         */
        override fun read(): Boolean = value
    }

    /** Test-only factory. */
    fun injectedForTests(
        enabled: Boolean,
        drainExisting: Boolean = enabled,
    ): WeakConnectivityBuildAdapter = Injected(enabled, drainExisting)

    /** Benchmark builds must explicitly declare a benchmark-capable binary. */
    fun injectedForBenchmark(
        enabled: Boolean,
        benchmarkCapableBinary: Boolean,
    ): WeakConnectivityBuildAdapter {
        // Throws IllegalArgumentException when the binary is not declared benchmark-capable.
        require(benchmarkCapableBinary) {
            "weak-connectivity benchmark injection requires a benchmark-capable binary"
        }
        // For benchmarks, drainExisting always equals enabled.
        return Injected(enabled, enabled)
    }
}
