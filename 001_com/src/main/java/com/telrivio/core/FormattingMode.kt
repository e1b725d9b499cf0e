package com.telrivio.core

/**
 * raw is the stored form matched by fromRaw, so changing it breaks lookup of saved values.
 */
enum class FormattingMode(val raw: String) {
  CLEAN("clean"),
  POLISHED("polished"),
  STRUCTURED("structured");

  val displayName: String
    get() = when (this) {
      CLEAN -> "Clean"
      POLISHED -> "Polished"
      STRUCTURED -> "Structured"
    }

  val summary: String
    get() = when (this) {
      CLEAN -> "Lightly tidied — your exact words"
      POLISHED -> "Grammar & flow polished — reads well, always prose"
      STRUCTURED -> "Fully formatted — headings, lists, structure"
    }

  /** The next mode in cycle order, wrapping back to [CLEAN]. */
  val next: FormattingMode
    get() = when (this) {
      CLEAN -> POLISHED
      POLISHED -> STRUCTURED
      STRUCTURED -> CLEAN
    }

  companion object {
    /**
     * Returns null for any unknown string. Matching is exact and case-sensitive.
     */
    fun fromRaw(raw: String): FormattingMode? = entries.firstOrNull { it.raw == raw }
  }
}
