package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeOwner

/**
 * Always returns the third argument, ignoring the owner and first string.
 */
val windowsDurableRetryFallbackPick: suspend (DurableTakeOwner, String, String) -> String =
    { _, _, residualFallback -> residualFallback }
