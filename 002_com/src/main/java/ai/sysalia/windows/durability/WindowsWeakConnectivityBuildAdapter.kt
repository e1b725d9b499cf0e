/*
 * Supplies WeakConnectivityBuildAdapter instances. The release build gets the Release adapter;
 * tests and benchmarks get adapters whose read() always returns the fixed enabled value.
 */
package ai.sysalia.windows.durability

import com.telrivio.core.WeakConnectivityBuildAdapter

/** Build/test adapter for the weak-connectivity probe. */
object WindowsWeakConnectivityBuildAdapter {
    /** Adapter used by release builds. */
    val release: WeakConnectivityBuildAdapter = WeakConnectivityBuildAdapter.Release

    /** Fixed-value adapter for tests. */
    fun injectedForTests(enabled: Boolean, drainExisting: Boolean = enabled): WeakConnectivityBuildAdapter =
        object : WeakConnectivityBuildAdapter {
            override fun read() = enabled
            // Defaults to the enabled value unless a test passes a different drainExisting.
            override val drainExisting = drainExisting
        }

    /** Fixed-value adapter for benchmarks; requires a benchmark-capable binary. */
    fun injectedForBenchmark(
        enabled: Boolean,
        benchmarkCapableBinary: Boolean,
    ): WeakConnectivityBuildAdapter {
        // Throws IllegalArgumentException before any adapter is built.
        require(benchmarkCapableBinary) {
            "weak-connectivity benchmark injection requires a benchmark-capable binary"
        }
        return object : WeakConnectivityBuildAdapter {
            override fun read() = enabled
            /**
             * Here drainExisting always equals enabled.
             */
            override val drainExisting = enabled
        }
    }
}
