package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeOwner

/**
 * Lets a delivery commit only while its owner is still the active and
 * authenticated owner and the take has not been invalidated since the lease
 * was taken.
 */
class WindowsDurableDeliveryFence(
    initialOwner: DurableTakeOwner?,
    private val authenticatedOwner: () -> DurableTakeOwner?,
) {
    private val lock = Any()
    private var activeOwner: DurableTakeOwner? = initialOwner
    private var ownerGeneration = 0L
    private val deletionGenerations = HashMap<Key, Long>()

    data class Key(val takeId: String, val owner: DurableTakeOwner)

    fun bindOwner(owner: DurableTakeOwner) = synchronized(lock) {
        if (activeOwner != owner) {
            activeOwner = owner
            ownerGeneration = nextGeneration(ownerGeneration)
        }
    }

    fun clearOwner(owner: DurableTakeOwner) = synchronized(lock) {
        if (activeOwner == owner) {
            activeOwner = null
            // Clearing and rebinding the same owner still bumps the generation, so earlier leases
            // fail.
            ownerGeneration = nextGeneration(ownerGeneration)
        }
    }

    fun invalidateTake(takeId: String, owner: DurableTakeOwner) = synchronized(lock) {
        // Take ids are lowercased so case variants share one deletion generation.
        val key = Key(takeId.lowercase(), owner)
        // The value never returns to 0, so begin refuses this take for this owner from now on.
        deletionGenerations[key] = nextGeneration(deletionGenerations[key] ?: 0L)
    }

    fun begin(takeId: String, owner: DurableTakeOwner): Lease? = synchronized(lock) {
        val key = Key(takeId.lowercase(), owner)
        val deletion = deletionGenerations[key] ?: 0L
        if (
            activeOwner == owner &&
            authenticatedOwner() == owner &&
            deletion == 0L
        ) {
            // The lease snapshots both generations; commit rechecks them along with the owner.
            Lease(this, key, ownerGeneration, deletion)
        } else {
            null
        }
    }

    private fun <T> commitIfActive(lease: Lease, block: () -> T): T? = synchronized(lock) {
        val deletion = deletionGenerations[lease.key] ?: 0L
        if (
            activeOwner == lease.key.owner &&
            authenticatedOwner() == lease.key.owner &&
            ownerGeneration == lease.ownerGeneration &&
            deletion == lease.deletionGeneration
        ) {
            // Runs inside the lock, so no rebind or invalidation can interleave with the commit.
            block()
        } else {
            null
        }
    }

    class Lease(
        private val fence: WindowsDurableDeliveryFence,
        internal val key: Key,
        internal val ownerGeneration: Long,
        internal val deletionGeneration: Long,
    ) {
        fun <T> commitIfActive(block: () -> T): T? = fence.commitIfActive(this, block)
    }

    // Wraps to 1 so a generation never returns to the initial 0.
    private fun nextGeneration(current: Long) = if (current == Long.MAX_VALUE) 1L else current + 1L
}
