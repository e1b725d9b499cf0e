package com.telrivio.core

object HistoryEviction {

    /** Returns indices to evict, oldest first, given parallel [taught] flags in newest-first order and the cap. Untaught records go before taught; within each group, oldest (highest index) first. */
    fun evictionIndices(taught: List<Boolean>, cap: Int): List<Int> {
        // A negative cap counts as zero, so every record is evicted.
        val overflow = taught.size - maxOf(cap, 0)
        if (overflow <= 0) return emptyList()
        val untaggedOldestFirst = taught.indices.reversed().filter { !taught[it] }
        val taggedOldestFirst = taught.indices.reversed().filter { taught[it] }
        // Example: taught [F,T,F,T], cap 1 gives overflow 3 and returns [2, 0, 3].
        return (untaggedOldestFirst + taggedOldestFirst).take(overflow)
    }
}
