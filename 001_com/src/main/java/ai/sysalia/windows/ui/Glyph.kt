package ai.sysalia.windows.ui

/** Glyph kinds drawn by the UI. */
private enum class Glyph { Flame, Trophy, Star, Seal, Chevron }
