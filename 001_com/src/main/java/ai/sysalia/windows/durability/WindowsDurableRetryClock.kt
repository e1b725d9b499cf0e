package ai.sysalia.windows.durability

/**
 * Wall-clock milliseconds since the Unix epoch; jumps if the system clock changes.
 */
val windowsDurableRetryClock: () -> Long = System::currentTimeMillis
