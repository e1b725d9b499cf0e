package com.telrivio.core

/**
 * Pure Markdown line transforms for block formatting. Line-local only — marker
 * prefix edits on whole lines.
 */
object SlateFormatting {
  enum class Block { BULLET, NUMBERED, CHECKLIST, HEADING }

  // Markers in match order: checklist before bullets so "- [x] " doesn't read
  // as "-  " + content = " [x] ".
  private val stripMarkers = listOf("- [ ] ", "- [x] ", "- [X] ")

  /** Split one line into its leading-space indent and the content past any
   *  block marker — the inverse of applyToLines' marker writing, so nesting
   *  depth (plain note indentation) survives toggles. */
  fun stripMarker(line: String): Pair<String, String> {
    val indent = line.takeWhile { it == ' ' }
    val rest = line.substring(indent.length)
    for (m in stripMarkers) if (rest.startsWith(m)) return indent to rest.substring(m.length)
    if (rest.startsWith("- ") || rest.startsWith("* ")) return indent to rest.substring(2)
    val digits = rest.takeWhile { it.isDigit() }
    if (digits.isNotEmpty() && rest.substring(digits.length).startsWith(". ")) {
      return indent to rest.substring(digits.length + 2)
    }
    if (rest.startsWith("#")) {
      val hashes = rest.takeWhile { it == '#' }.length
      // More than six hashes, or hashes not followed by a space, count as content, so "#tag" and
      // "####### x" are left as they are.
      if (hashes in 1..6 && rest.substring(hashes).startsWith(" ")) {
        return indent to rest.substring(hashes + 1)
      }
    }
    return indent to rest
  }

  fun hasMarker(line: String, block: Block): Boolean {
    // Leading indent is not content: markers are matched after it.
    val rest = line.dropWhile { it == ' ' }
    return when (block) {
      Block.BULLET -> rest.startsWith("- ") || rest.startsWith("* ")
      Block.CHECKLIST -> rest.startsWith("- [ ] ") || rest.startsWith("- [x] ") ||
        rest.startsWith("- [X] ")
      Block.HEADING -> {
        val hashes = rest.takeWhile { it == '#' }.length
        hashes in 1..6 && rest.substring(hashes).startsWith(" ")
      }
      Block.NUMBERED -> {
        val digits = rest.takeWhile { it.isDigit() }
        digits.isNotEmpty() && rest.substring(digits.length).startsWith(". ")
      }
    }
  }

  private fun isBlank(line: String) = line.trim(' ', '\t').isEmpty()

  /** Toggle `block` across a line range: add unless every non-blank selected
   *  line already has the marker, in which case remove it. Selections holding
   *  only blank lines count as not-held, so the first tap adds (never mixes). */
  fun applyToLines(lines: List<String>, block: Block): List<String> {
    val content = lines.filterNot(::isBlank)
    val remove = content.isNotEmpty() && content.all { hasMarker(it, block) }
    // Advances only on lines that get a marker, so blank lines inside the selection don't break
    // the count: ["a", "", "b"] becomes "1. a", "", "2. b".
    var n = 1 // numbered lists renumber across the whole selection
    return lines.mapIndexed { i, line ->
      if (isBlank(line) && content.isNotEmpty()) return@mapIndexed line
      // Replace rather than concatenate any existing marker, so mixed
      // selections never stack markers.
      val (indent, body) = stripMarker(line)
      // Removal strips whatever marker stripMarker finds. A checklist line also passes the BULLET
      // test, so toggling BULLET off on "- [ ] a" leaves "a".
      if (remove) return@mapIndexed indent + body // toggle-off: plain, depth intact
      when (block) {
        Block.BULLET -> indent + "- " + body
        Block.CHECKLIST -> indent + "- [ ] " + body
        // Always writes level one, so ["### a", "b"] becomes ["# a", "# b"].
        Block.HEADING -> indent + "# " + body
        Block.NUMBERED -> indent + "${n++}. " + body
      }
    }
  }
}
