package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeOwner

/**
 * Always resolves to null, whatever owner and string are passed.
 */
val windowsDurableRetryNullResolver: suspend (DurableTakeOwner, String) -> ByteArray? = { _, _ -> null }
