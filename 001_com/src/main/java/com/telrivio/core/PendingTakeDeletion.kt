package com.telrivio.core

data class PendingTakeDeletion(
  val takeId: String,
  val reason: String,
  val storagePaths: Set<String> = emptySet(),
)
