package com.telrivio.core

object LatencyBaseline {
  /**
   * Volatile, so a toggle made on one thread is seen by others. It is off by default.
   */
  @Volatile var enabled = false
}
