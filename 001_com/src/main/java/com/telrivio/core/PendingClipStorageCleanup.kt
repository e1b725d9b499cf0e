package com.telrivio.core

data class PendingClipStorageCleanup(
  val takeId: String,
  val storagePath: String,
  /** Epoch millis after which the stored clip may be cleaned up. */
  val cleanupAfterEpochMs: Long,
  /** Epoch millis until which this record is retained. */
  val retainUntilEpochMs: Long,
  val explicitlyDrainable: Boolean,
)
