/*
 * Picks history entries to evict past a cap, untaught ones before taught ones.
 */
package com.telrivio.core

/**
 * 历史记录裁剪：记录条数超出 [cap] 时，给出应回收的记录下标。
 */
object HistoryEviction {
    /**
     * 该回收条目的下标（空 = 无需裁剪）。
     * [taught] 元素与调用方记录列表按下标一一对应：true=已蒸馏，false=待学习。
     * 下标从大到小视为从旧到新；回收序：先最旧待学习，再最旧已蒸馏，共回收超出 [cap] 的条数。
     */
    fun evictionIndices(taught: List<Boolean>, cap: Int): List<Int> {
        // Negative cap counts as zero; e.g. taught [true,false,true,false], cap 2 gives overflow 2
        // and returns [3,1].
        val overflow = taught.size - maxOf(cap, 0)
        if (overflow <= 0) return emptyList()
        val untaughtOldestFirst = taught.indices.reversed().filter { !taught[it] }
        val taughtOldestFirst = taught.indices.reversed().filter { taught[it] }
        return (untaughtOldestFirst + taughtOldestFirst).take(overflow)
    }
}
