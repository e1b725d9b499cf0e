package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeOwner

/**
 * Ignores all three arguments and returns, so nothing is ever stored.
 */
val windowsDurableRetryNoOpPersist: suspend (String, DurableTakeOwner, ByteArray) -> Unit = { _, _, _ -> }
