/*
 * A stateless summing function object; the Int sum wraps silently on overflow, as Kotlin Int
 * addition does.
 */
package com.telrivio.core

/** Integer addition, used as the summing function in `confirmedRecoveredPairs`. */
internal object LearningEngineConfirmedRecoveredPairsPlus : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
