package ai.sysalia.windows.durability

private class WindowsDurableRetryRunnerWakeListener(
    private val runner: WindowsDurableRetryRunner,
) {
    /**
     * Suspends until the runner's wakes channel yields a value, consuming it.
     */
    suspend fun awaitWake() {
        runner.wakes.receive()
    }
}
