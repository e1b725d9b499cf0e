package com.telrivio.core

object LatencyLog {
  /**
   * Volatile for cross-thread updates. While no sink is set, log drops the message.
   */
  @Volatile var sink: ((String) -> Unit)? = null
  fun log(message: String) {
    sink?.invoke(message)
  }
}
