/*
 * Private enum naming glyph kinds, visible only inside this file.
 */
package ai.sysalia.windows.ui

private enum class Glyph { Flame, Trophy, Star, Seal, Chevron }
