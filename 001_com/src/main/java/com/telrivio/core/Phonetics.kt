package com.telrivio.core

/**
 * Phonetic matching helpers.
 *
 * Two signals:
 *  1. Levenshtein distance — catches "shrug." vs "shrug," type variance.
 *  2. Double Metaphone — catches sound-alikes.
 */
object Phonetics {

    fun levenshtein(a: String, b: String): Int {
        val s = a.toCharArray()
        val t = b.toCharArray()
        // An empty side costs one insertion per character of the other side.
        if (s.isEmpty()) return t.size
        if (t.isEmpty()) return s.size
        // Only two rows of the edit matrix are kept, so memory is O(|b|) and time is O(|a|·|b|).
        // Comparison is per UTF-16 char and case-sensitive.
        var prev = IntArray(t.size + 1) { it }
        var curr = IntArray(t.size + 1)
        for (i in 1..s.size) {
            // Column 0 is the cost of deleting the first i chars of `a`. Every other cell is
            // overwritten, so stale values from the swapped row never survive.
            curr[0] = i
            for (j in 1..t.size) {
                val cost = if (s[i - 1] == t[j - 1]) 0 else 1
                curr[j] = minOf(
                    prev[j] + 1,
                    curr[j - 1] + 1,
                    prev[j - 1] + cost,
                )
            }
            // After the swap, `prev` holds the row just computed, which is why the result is read
            // from `prev` and not `curr`.
            val tmp = prev; prev = curr; curr = tmp
        }
        return prev[t.size]
    }

    /**
     * The result is in [0, 1] because the distance never exceeds the longer length. For example,
     * "Shrug." vs "shrug," gives distance 1 over length 6, so 1 − 1/6 ≈ 0.833.
     */
    fun similarity(a: String, b: String): Double {
        val la = a.lowercase()
        val lb = b.lowercase()
        // Two empty strings are treated as identical and never reach the division.
        if (la.isEmpty() && lb.isEmpty()) return 1.0
        val dist = levenshtein(la, lb)
        val maxLen = maxOf(la.length, lb.length)
        return if (maxLen == 0) 1.0 else 1.0 - dist.toDouble() / maxLen
    }

    /**
     * Returns true if the primary Double Metaphone codes of `a` and `b` are
     * equal, one is a prefix of the other, or they differ by at most one edit.
     * Good for sound-alikes.
     */
    fun phoneticallyNear(a: String, b: String): Boolean {
        val ka = doubleMetaphone(a).primary
        val kb = doubleMetaphone(b).primary
        // An input with no A–Z letters has an empty code. It is never near anything, not even an
        // identical input.
        if (ka.isEmpty() || kb.isEmpty()) return false
        if (ka == kb) return true
        // A prefix match counts as near whatever the length difference, so a one-letter code
        // matches every code that starts with that letter.
        if (ka.startsWith(kb) || kb.startsWith(ka)) return true
        // Partial: levenshtein on code strings.
        return levenshtein(ka, kb) <= 1
    }

    // ---- Double Metaphone implementation (condensed) ----

    fun doubleMetaphone(input: String): DoubleMetaphone {
        // Everything outside A–Z is dropped after uppercasing, including spaces, digits,
        // punctuation and accented letters, so "o'neil" is coded as "ONEIL" and an input with no
        // plain Latin letters gives two empty codes.
        val s = input.uppercase().filter { it in 'A'..'Z' }
        if (s.isEmpty()) return DoubleMetaphone("", "")

        val chars = s.toCharArray()
        val length = chars.size
        // Any index outside the word reads as a space, so lookbehind and lookahead near either end
        // never throw, and a space is never a vowel.
        fun at(i: Int): Char = if (i in 0 until length) chars[i] else ' '
        fun slice(start: Int, n: Int): String {
            // An out-of-range start gives "" and a long length is cut at the end of the word, so a
            // slice that would begin before position 0 never equals a non-empty literal.
            if (start < 0 || start >= length) return ""
            val end = minOf(start + n, length)
            return if (start >= end) "" else kotlin.text.String(chars, start, end - start)
        }
        fun isVowel(c: Char): Boolean = c in "AEIOUY"

        val primary = StringBuilder()
        val alternate = StringBuilder()
        // Steps that give one code pass only `p`, so both codes grow together until a step
        // supplies a different alternate.
        fun add(p: String, a: String? = null) {
            primary.append(p)
            alternate.append(a ?: p)
        }

        val last = length - 1
        var current = 0
        // This is decided once for the whole word and changes later choices for G, J, R, S, W and
        // Z.
        val isSlavoGermanic = chars.any { it == 'W' || it == 'K' } ||
            s.contains("CZ") || s.contains("WITZ")

        // Skip certain letters at the start
        if (slice(0, 2) in listOf("GN", "KN", "PN", "WR", "PS")) {
            current = 1
        }

        // A leading X is coded as S and consumed here, so the X branch below only sees X after
        // position 0.
        if (at(0) == 'X') {
            add("S")
            current++
        }

        // Scanning stops once both codes reach 8 characters or the word ends. One step can add two
        // characters, and one code can run ahead of the other while the loop waits on the shorter
        // one.
        while (current < length && (primary.length < 8 || alternate.length < 8)) {
            when (at(current)) {
                'A', 'E', 'I', 'O', 'U', 'Y' -> {
                    // Vowels are coded only in first position, always as "A". Later vowels are
                    // skipped and add nothing.
                    if (current == 0) add("A")
                    current++
                }
                'B' -> {
                    add("P")
                    // A doubled letter is consumed as one sound here and in the same pattern for
                    // F, K, N, Q, R, V and Z.
                    current += if (at(current + 1) == 'B') 2 else 1
                }
                'C' -> {
                    // Each branch in this chain consumes 1 to 3 letters. Every branch in the loop
                    // advances `current` by at least one, so the loop always ends.
                    if (current > 1 && !isVowel(at(current - 2)) &&
                        slice(current - 1, 3) == "ACH" &&
                        at(current + 2) != 'I' &&
                        (at(current + 2) != 'E' || slice(current - 2, 6) in listOf("BACHER", "MACHER"))
                    ) {
                        add("K"); current += 2
                    } else if (current == 0 && slice(0, 6) == "CAESAR") {
                        add("S"); current += 2
                    } else if (slice(current, 4) == "CHIA") {
                        add("K"); current += 2
                    } else if (slice(current, 2) == "CH") {
                        if (current > 0 && slice(current, 4) == "CHAE") {
                            add("K", "X"); current += 2
                        } else if (current == 0 && (slice(current + 1, 5) in listOf("HARAC", "HARIS") ||
                                slice(current + 1, 3) in listOf("HOR", "HYM", "HIA", "HEM")) && slice(0, 5) != "CHORE") {
                            add("K"); current += 2
                        } else if (slice(0, 4) in listOf("VAN ", "VON ") || slice(0, 3) == "SCH" ||
                                slice(current - 2, 6) in listOf("ORCHES", "ARCHIT", "ORCHID") ||
                                at(current + 2) == 'T' || at(current + 2) == 'S' ||
                                ((at(current - 1) in "AOUE" || current == 0) &&
                                        at(current + 2) in "LRNMBHFVW ")) {
                            add("K"); current += 2
                        } else {
                            if (current > 0) {
                                if (slice(0, 2) == "MC") add("K") else add("X")
                            } else {
                                add("X")
                            }
                            current += 2
                        }
                    } else if (slice(current, 2) == "CZ" && slice(current - 2, 4) != "WICZ") {
                        add("S", "X"); current += 2
                    } else if (slice(current + 1, 3) == "CIA") {
                        add("X"); current += 3
                    } else if (slice(current, 2) == "CC" && !(current == 1 && at(0) == 'M')) {
                        // CC before I, E or H (but not "HU") consumes three letters. Otherwise
                        // only the CC pair is consumed and coded as K.
                        if ((at(current + 2) in "IEH") && slice(current + 2, 2) != "HU") {
                            if ((current == 1 && at(current - 1) == 'A') ||
                                slice(current - 1, 5) in listOf("UCCEE", "UCCES")
                            ) {
                                add("KS")
                            } else {
                                add("X")
                            }
                            current += 3
                        } else {
                            add("K")
                            current += 2
                        }
                    } else if (slice(current, 2) in listOf("CK", "CG", "CQ")) {
                        add("K"); current += 2
                    } else if (slice(current, 2) in listOf("CI", "CE", "CY")) {
                        add("S", "S"); current += 2
                    } else {
                        add("K")
                        if (slice(current + 1, 2) in listOf(" C", " Q", " G")) {
                            current += 3
                        } else if ((at(current + 1) == 'C' || at(current + 1) == 'K' || at(current + 1) == 'Q')
                            && slice(current + 1, 2) !in listOf("CE", "CI")
                        ) {
                            current += 2
                        } else {
                            current += 1
                        }
                    }
                }
                'D' -> {
                    if (slice(current, 2) == "DG") {
                        if (at(current + 2) in "IEY") {
                            add("J"); current += 3
                        } else {
                            add("TK"); current += 2
                        }
                    } else if (slice(current, 2) in listOf("DT", "DD")) {
                        add("T"); current += 2
                    } else {
                        add("T"); current += 1
                    }
                }
                'F' -> {
                    add("F")
                    current += if (at(current + 1) == 'F') 2 else 1
                }
                'G' -> {
                    if (at(current + 1) == 'H') {
                        if (current > 0 && !isVowel(at(current - 1))) {
                            add("K"); current += 2
                        } else if (current == 0) {
                            if (at(current + 2) == 'I') {
                                add("J")
                            } else {
                                add("K")
                            }
                            current += 2
                        } else if ((current > 1 && (at(current - 2) in listOf('B', 'H', 'D'))) ||
                            (current > 2 && (at(current - 3) in listOf('B', 'H', 'D'))) ||
                            (current > 3 && (at(current - 4) in listOf('B', 'H')))
                        ) {
                            // GH that follows B, H or D within the previous four letters is
                            // consumed without adding anything.
                            current += 2
                        } else {
                            if (current > 2 && at(current - 1) == 'U' &&
                                (at(current - 3) in listOf('C', 'G', 'L', 'R', 'T'))
                            ) {
                                add("F")
                            } else if (current > 0 && at(current - 1) != 'I') {
                                add("K")
                            }
                            current += 2
                        }
                    } else if (at(current + 1) == 'N') {
                        // GN right after an initial vowel keeps the G in the primary code and
                        // drops it in the alternate. The next branch does the reverse.
                        if (current == 1 && isVowel(at(0)) && !isSlavoGermanic) {
                            add("KN", "N")
                        } else if (slice(current + 2, 2) != "EY" &&
                            at(current + 1) != 'Y' && !isSlavoGermanic
                        ) {
                            add("N", "KN")
                        } else {
                            add("KN")
                        }
                        current += 2
                    } else if (slice(current + 1, 2) == "LI" && !isSlavoGermanic) {
                        add("KL", "L"); current += 2
                    } else if (current == 0 && (at(current + 1) == 'Y' ||
                            slice(current + 1, 2) in listOf("ES", "EP", "EB", "EL", "EY", "IB", "IL", "IN", "IE", "EI", "ER"))
                    ) {
                        add("K", "J"); current += 2
                    } else if ((slice(current + 1, 2) == "ER" || at(current + 1) == 'Y') &&
                        slice(0, 6) !in listOf("DANGER", "RANGER", "MANGER") &&
                        at(current - 1) !in listOf('E', 'I') &&
                        slice(current - 1, 3) !in listOf("RGY", "OGY")
                    ) {
                        add("K", "J"); current += 2
                    } else if (at(current + 1) in listOf('E', 'I', 'Y') ||
                        slice(current - 1, 4) in listOf("AGGI", "OGGI")
                    ) {
                        if (slice(0, 4) in listOf("VAN ", "VON ") || slice(0, 3) == "SCH" ||
                            slice(current + 1, 2) == "ET"
                        ) {
                            add("K")
                        } else if (slice(current + 1, 4) == "IER ") {
                            add("J")
                        } else {
                            add("J", "K")
                        }
                        current += 2
                    } else {
                        add("K")
                        current += if (at(current + 1) == 'G') 2 else 1
                    }
                }
                'H' -> {
                    // H is coded only when it starts the word or follows a vowel, and a vowel
                    // follows it. It then consumes that vowel too, which would be skipped anyway.
                    if ((current == 0 || isVowel(at(current - 1))) && isVowel(at(current + 1))) {
                        add("H"); current += 2
                    } else {
                        current += 1
                    }
                }
                'J' -> {
                    if (slice(current, 4) == "JOSE" || slice(0, 4) == "SAN ") {
                        if ((current == 0 && at(current + 4) == ' ') || slice(0, 4) == "SAN ") {
                            add("H")
                        } else {
                            add("J", "H")
                        }
                        current += 1
                    } else if (current == 0) {
                        add("J", "A")
                        current += 1
                    } else {
                        if (isVowel(at(current - 1)) && !isSlavoGermanic &&
                            (at(current + 1) == 'A' || at(current + 1) == 'O')
                        ) {
                            add("J", "H")
                        } else if (current == last) {
                            // A final J stays in the primary code and adds nothing to the
                            // alternate.
                            add("J", "")
                        } else if (at(current + 1) !in listOf('L', 'T', 'K', 'S', 'N', 'M', 'B', 'Z') &&
                            at(current - 1) !in listOf('S', 'K', 'L')
                        ) {
                            add("J")
                        }
                        current += if (at(current + 1) == 'J') 2 else 1
                    }
                }
                'K' -> {
                    add("K")
                    current += if (at(current + 1) == 'K') 2 else 1
                }
                'L' -> {
                    if (at(current + 1) == 'L') {
                        if ((current == length - 3 &&
                                slice(current - 1, 4) in listOf("ILLO", "ILLA", "ALLE")) ||
                            ((slice(last - 1, 2) in listOf("AS", "OS")) ||
                                at(last) in listOf('A', 'O')) && slice(current - 1, 4) == "ALLE"
                        ) {
                            add("L", "")
                        } else {
                            add("L")
                        }
                        current += 2
                    } else {
                        add("L"); current += 1
                    }
                }
                'M' -> {
                    // The M is consumed together with a following letter for "UMB" at or near the
                    // end and for MM. The M is added after the advance, which is harmless because
                    // `add` never reads `current`.
                    if ((slice(current - 1, 3) == "UMB" &&
                            (current + 1 == last || slice(current + 2, 2) == "ER")) ||
                        at(current + 1) == 'M'
                    ) {
                        current += 2
                    } else {
                        current += 1
                    }
                    add("M")
                }
                'N' -> {
                    add("N")
                    current += if (at(current + 1) == 'N') 2 else 1
                }
                'P' -> {
                    if (at(current + 1) == 'H') {
                        add("F"); current += 2
                    } else {
                        add("P")
                        current += if (at(current + 1) in listOf('P', 'B')) 2 else 1
                    }
                }
                'Q' -> {
                    add("K"); current += if (at(current + 1) == 'Q') 2 else 1
                }
                'R' -> {
                    // A final R after "IE" adds nothing to the primary code and R to the
                    // alternate, so the two codes diverge here.
                    if (current == last && !isSlavoGermanic && slice(current - 2, 2) == "IE" &&
                        slice(current - 4, 2) !in listOf("ME", "MA")
                    ) {
                        add("", "R")
                    } else {
                        add("R")
                    }
                    current += if (at(current + 1) == 'R') 2 else 1
                }
                'S' -> {
                    if (slice(current - 1, 3) in listOf("ISL", "YSL")) {
                        current += 1
                    } else if (current == 0 && slice(0, 5) == "SUGAR") {
                        add("X", "S"); current += 1
                    } else if (slice(current, 2) == "SH") {
                        if (slice(current + 1, 4) in listOf("HEIM", "HOEK", "HOLM", "HOLZ")) {
                            add("S")
                        } else {
                            add("X")
                        }
                        current += 2
                    } else if (slice(current, 3) in listOf("SIO", "SIA") ||
                        slice(current, 4) == "SIAN"
                    ) {
                        if (isSlavoGermanic) add("S") else add("S", "X")
                        current += 3
                    } else if ((current == 0 && at(current + 1) in listOf('M', 'N', 'L', 'W')) ||
                        at(current + 1) == 'Z'
                    ) {
                        add("S", "X")
                        current += if (at(current + 1) == 'Z') 2 else 1
                    } else if (slice(current, 2) == "SC") {
                        if (at(current + 2) == 'H') {
                            if (slice(current + 3, 2) in listOf("OO", "ER", "EN", "UY", "ED", "EM")) {
                                if (slice(current + 3, 2) in listOf("ER", "EN")) {
                                    add("X", "SK")
                                } else {
                                    add("SK")
                                }
                                current += 3
                            } else {
                                add("X")
                                current += 3
                            }
                        } else {
                            if (at(current + 2) in listOf('I', 'E', 'Y')) {
                                add("S")
                            } else {
                                add("SK")
                            }
                            current += 3
                        }
                    } else {
                        if (current == last && slice(current - 2, 2) in listOf("AI", "OI")) {
                            add("", "S")
                        } else {
                            add("S")
                        }
                        current += if (at(current + 1) in listOf('S', 'Z')) 2 else 1
                    }
                }
                'T' -> {
                    if (slice(current, 3) in listOf("TIO", "TIA", "TCH")) {
                        add("X"); current += 3
                    } else if (slice(current, 2) == "TH" || slice(current, 3) == "TTH") {
                        if (slice(current + 2, 2) in listOf("OM", "AM") ||
                            slice(0, 4) in listOf("VAN ", "VON ") || slice(0, 3) == "SCH"
                        ) {
                            add("T")
                        } else {
                            // TH gives "0" in the primary code and "T" in the alternate.
                            add("0", "T")
                        }
                        current += 2
                    } else {
                        add("T"); current += if (at(current + 1) in listOf('T', 'D')) 2 else 1
                    }
                }
                'V' -> {
                    add("F")
                    current += if (at(current + 1) == 'V') 2 else 1
                }
                'W' -> {
                    if (slice(current, 2) == "WR") {
                        add("R"); current += 2
                    } else if (current == 0 && (isVowel(at(current + 1)) || slice(current, 2) == "WH")) {
                        if (isVowel(at(current + 1))) {
                            add("A", "F")
                        } else {
                            add("A")
                        }
                        current += 1
                    } else if ((current == last && isVowel(at(current - 1))) ||
                        slice(current - 1, 5) in listOf("EWSKI", "EWSKY", "OWSKI", "OWSKY") ||
                        slice(0, 3) == "SCH"
                    ) {
                        add("", "F"); current += 1
                    } else if (slice(current, 4) in listOf("WICZ", "WITZ")) {
                        add("TS", "FX"); current += 4
                    } else {
                        current += 1
                    }
                }
                'X' -> {
                    // A final X after "AU", "OU", "IAU" or "EAU" is consumed without adding a
                    // code.
                    if (current == last && (slice(current - 3, 3) in listOf("IAU", "EAU") ||
                            slice(current - 2, 2) in listOf("AU", "OU"))
                    ) {
                        // skipped
                    } else {
                        add("KS")
                    }
                    current += if (at(current + 1) in listOf('C', 'X')) 2 else 1
                }
                'Z' -> {
                    if (at(current + 1) == 'H') {
                        add("J"); current += 2
                    } else {
                        if (slice(current + 1, 2) in listOf("ZO", "ZI", "ZA") ||
                            (isSlavoGermanic && current > 0 && at(current - 1) != 'T')
                        ) {
                            add("S", "TS")
                        } else {
                            add("S")
                        }
                        current += if (at(current + 1) == 'Z') 2 else 1
                    }
                }
                else -> current += 1
            }
        }

        // Either code can pass 8 characters inside the loop, so both are cut to 8 here.
        return DoubleMetaphone(primary.toString().take(8), alternate.toString().take(8))
    }
}
