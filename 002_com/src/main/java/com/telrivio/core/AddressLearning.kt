/*
 * Recognizes email addresses in dictation, both as written tokens and as spoken runs where "at"
 * and separator words stand for symbols, and decides whether a user's edit of a spoken run into a
 * written address teaches a domain correction. correction takes EditDiffer runs, parses the
 * replacement with parseBareAddress and the heard tokens with parseSpokenRun, requires equal local
 * skeletons, and then scores the domain with domainDistance. bareAddresses pulls up to three
 * distinct written addresses out of text, and spokenEquivalentInRaw checks whether raw dictation
 * already spelled a given address once spoken separators are turned into symbols. The object holds
 * no state; all limits are the constants below.
 */
package com.telrivio.core

import java.util.Locale

object AddressLearning {
    data class Address(val canonical: String, val localSkeleton: String, val domainLabels: List<String>) {
        val domain: String get() = domainLabels.joinToString(".")
    }

    data class SpokenAddress(val localSkeleton: String, val domainLabels: List<String>)

    /**
     * runIndex is always 0 in correction, and heard is the original spoken tokens joined by single
     * spaces.
     */
    data class Correction(
        val runIndex: Int,
        val heard: String,
        val canonical: String,
        val domainDistance: Double,
    )

    const val maxSpokenTokens = 24
    /**
     * These NPD limits are the phonetic distance bounds used by domainDistance.
     */
    const val maxChangedLabelNPD = 0.40
    const val maxChangedLabelMeanNPD = 0.35
    const val maxNonTLDDomainNPD = 0.40
    const val maxNonTLDSurfaceDistance = 0.60
    const val maxAddressesPerTake = 3

    fun eventId(takeId: String): String = "addr:$takeId"

    fun trimEdges(s: String): String {
        var start = 0
        var end = s.length
        while (start < end && s[start].isTrimmableAsciiEdge()) start++
        while (end > start && s[end - 1].isTrimmableAsciiEdge()) end--
        return s.substring(start, end)
    }

    private fun Char.isTrimmableAsciiEdge(): Boolean = this.code < 0x80 && !isAsciiAlphanumeric(this)

    private val localSeparatorSymbols = setOf('_', '.', '-', '+')

    private fun isAsciiAlphanumeric(c: Char): Boolean = c.code < 0x80 && c.isLetterOrDigit()

    /**
     * Consecutive separators such as "a..b" pass, because only the first and last characters must
     * be alphanumeric.
     */
    private fun isStrictLocal(local: String): Boolean {
        if (local.isEmpty() || local.length > 64) return false
        if (!local.all { isAsciiAlphanumeric(it) || it in localSeparatorSymbols }) return false
        return isAsciiAlphanumeric(local.first()) && isAsciiAlphanumeric(local.last())
    }

    private fun isStrictDomainLabel(label: String): Boolean {
        if (label.isEmpty() || label.length > 63) return false
        if (!label.all { isAsciiAlphanumeric(it) || it == '-' }) return false
        return isAsciiAlphanumeric(label.first()) && isAsciiAlphanumeric(label.last())
    }

    /**
     * Dropping separators lets spoken "j", separator word, "smith" match written "j_smith" or
     * "j.smith", since both reduce to "jsmith".
     */
    fun localSkeleton(local: String): String = local.lowercase().filterNot { it in localSeparatorSymbols }

    /**
     * Requires exactly one '@', at least two domain labels and a last label accepted by
     * AddressCarrier.isValidTLD; a local part made only of separators already fails isStrictLocal.
     */
    fun parseBareAddress(token: String): Address? {
        val clean = trimEdges(token)
        val parts = clean.split("@")
        if (parts.size != 2) return null
        val (local, domain) = parts
        if (!isStrictLocal(local)) return null
        val labels = domain.split(".")
        if (labels.size < 2 || labels.any { !isStrictDomainLabel(it) }) return null
        if (!AddressCarrier.isValidTLD(labels.last())) return null
        val skeleton = localSkeleton(local)
        if (skeleton.isEmpty()) return null
        return Address(clean, skeleton, labels.map { it.lowercase() })
    }

    // An ambiguous run (more than one pivot yielding an address) gives no result.
    fun parseSpokenRun(tokens: List<String>): SpokenAddress? {
        // Each token is tried as a pivot, so the cap bounds the quadratic work over sublists.
        if (tokens.isEmpty() || tokens.size > maxSpokenTokens) return null
        val candidates = mutableListOf<SpokenAddress>()

        fun add(value: SpokenAddress?) {
            if (value != null) candidates.add(value)
        }

        for (index in tokens.indices) {
            val token = tokens[index]
            if (token.contains("@")) {
                add(parseFusedPivot(tokens, index))
            } else if (trimEdges(token.lowercase()) == "at") {
                // Everything before the pivot must be the local part and everything after it the
                // domain, so surrounding non-address words make the pivot fail.
                val local = parseLocalRun(tokens.subList(0, index))
                val domain = parseDomainRun(tokens.subList(index + 1, tokens.size))
                if (local != null && domain != null) add(SpokenAddress(local, domain))
            }
        }
        return if (candidates.size == 1) candidates[0] else null
    }

    private fun parseFusedPivot(tokens: List<String>, index: Int): SpokenAddress? {
        val parts = tokens[index].split("@")
        if (parts.size != 2) return null
        val pre = trimEdges(parts[0])
        val post = trimEdges(parts[1])
        val localTokens = ArrayList(tokens.subList(0, index))
        if (pre.isNotEmpty()) localTokens.add(pre)
        val local = parseLocalRun(localTokens) ?: return null
        val domain = if (post.isNotEmpty()) {
            // Tokens after a fully written domain would be left unparsed, so the pivot is
            // rejected.
            if (index != tokens.size - 1) return null
            dottedLabels(post) ?: return null
        } else {
            parseDomainRun(tokens.subList(index + 1, tokens.size)) ?: return null
        }
        return SpokenAddress(local, domain)
    }

    // Even positions are name parts, odd positions must be spoken separator words.
    private fun parseLocalRun(tokens: List<String>): String? {
        // Name parts and separator words alternate, starting and ending with a name part, so only
        // odd counts work; the separator words themselves add nothing because the skeleton ignores
        // separators.
        if (tokens.isEmpty() || tokens.size % 2 == 0) return null
        val skeleton = StringBuilder()
        for (index in tokens.indices) {
            val token = trimEdges(tokens[index])
            val separator = AddressCarrier.separatorWords.containsKey(token.lowercase())
            if (index % 2 == 1) {
                if (!separator) return null
                continue
            }
            // A separator word in a name slot, or a token that trims to nothing, breaks the
            // alternation.
            if (separator || token.isEmpty()) return null
            val spoken = localSkeleton(token)
            if (spoken.isEmpty()) return null
            // This rejects parts such as accented words, which survive trimEdges but are not ASCII
            // alphanumeric.
            if (!spoken.all { isAsciiAlphanumeric(it) }) return null
            skeleton.append(spoken)
        }
        return skeleton.toString().takeIf { it.isNotEmpty() }
    }

    // Even positions are domain labels, odd positions must be the word "dot".
    private fun parseDomainRun(tokens: List<String>): List<String>? {
        if (tokens.isEmpty()) return null
        // A single token must be written dotted, like "example.com"; an even count cannot
        // alternate label, "dot", label.
        if (tokens.size == 1) return dottedLabels(trimEdges(tokens[0]))
        if (tokens.size % 2 == 0) return null
        val labels = mutableListOf<String>()
        for (index in tokens.indices) {
            val token = trimEdges(tokens[index])
            if (index % 2 == 1) {
                if (token.lowercase() != "dot") return null
                continue
            }
            if (!isStrictDomainLabel(token)) return null
            labels.add(token.lowercase())
        }
        // For ["example", "dot", "com"] this yields ["example", "com"], provided "com" passes
        // isValidTLD.
        if (labels.size < 2 || !AddressCarrier.isValidTLD(labels.last())) return null
        return labels
    }

    private fun dottedLabels(token: String): List<String>? {
        if (!token.contains(".")) return null
        val labels = token.split(".")
        if (labels.size < 2 || labels.any { !isStrictDomainLabel(it) }) return null
        if (!AddressCarrier.isValidTLD(labels.last())) return null
        return labels.map { it.lowercase() }
    }

    /**
     * Returns null unless label counts match and the TLDs are equal; each changed non-TLD label
     * must be within 0.40 NPD, their mean weighted by the longer label length within 0.35, and the
     * whole host before the TLD within 0.40 NPD and 0.60 edit distance per character. For "gmale"
     * against "gmail" the Levenshtein distance is 2 over length 5, giving 0.4, which passes the
     * surface test.
     */
    fun domainDistance(spoken: List<String>, final: List<String>): Double? {
        if (spoken.size != final.size || spoken.size < 2) return null
        if (!spoken.last().equals(final.last(), ignoreCase = true)) return null
        if (!AddressCarrier.isValidTLD(final.last())) return null
        var weighted = 0.0
        var total = 0.0
        for (index in 0 until spoken.size - 1) {
            val left = spoken[index]
            val right = final[index]
            if (left.equals(right, ignoreCase = true)) continue
            val distance = DictionaryApplier.normalizedPhoneticDistance(left, right)
            if (distance > maxChangedLabelNPD) return null
            val weight = maxOf(left.length, right.length).toDouble()
            weighted += distance * weight
            total += weight
        }
        // When every non-TLD label matches, total stays 0 and the mean check is skipped.
        if (total > 0.0 && weighted / total > maxChangedLabelMeanNPD) return null
        val leftHost = spoken.dropLast(1).joinToString(".").lowercase()
        val rightHost = final.dropLast(1).joinToString(".").lowercase()
        val host = DictionaryApplier.normalizedPhoneticDistance(leftHost, rightHost)
        if (host > maxNonTLDDomainNPD) return null
        val surface = maxOf(leftHost.length, rightHost.length)
        if (surface > 0 && Phonetics.levenshtein(leftHost, rightHost).toDouble() / surface > maxNonTLDSurfaceDistance) {
            return null
        }
        return host
    }

    /**
     * Only an edit with exactly one changed run that replaces the heard tokens with a single
     * written token qualifies.
     */
    fun correction(runs: List<EditDiffer.Run>): Correction? {
        if (runs.size != 1) return null
        val run = runs[0]
        if (run.to.size != 1) return null
        val final = parseBareAddress(run.to[0]) ?: return null
        val spoken = parseSpokenRun(run.from) ?: return null
        // The local part must match exactly by skeleton; only the domain may differ.
        if (spoken.localSkeleton != final.localSkeleton) return null
        val distance = domainDistance(spoken.domainLabels, final.domainLabels) ?: return null
        val heard = run.from.joinToString(" ")
        // A run that already reads as the final address teaches nothing.
        if (heard.equals(final.canonical, ignoreCase = true)) return null
        return Correction(runIndex = 0, heard = heard, canonical = final.canonical, domainDistance = distance)
    }

    /**
     * The '@' test skips the diff for text that cannot hold an address.
     */
    fun isStructuralAddressReplacement(inserted: String, final: String): Boolean {
        if (!final.contains("@")) return false
        return correction(EditDiffer.runs(inserted, final)) != null
    }

    /**
     * Duplicates are found case-insensitively, the first spelling seen is kept, and scanning stops
     * once maxAddressesPerTake addresses are found.
     */
    fun bareAddresses(text: String): List<Address> {
        if (!text.contains("@")) return emptyList()
        val result = mutableListOf<Address>()
        val seen = mutableSetOf<String>()
        for (token in Tokenizer.words(text)) {
            if (!token.contains("@")) continue
            val address = parseBareAddress(token) ?: continue
            if (!seen.add(address.canonical.lowercase())) continue
            result.add(address)
            if (result.size >= maxAddressesPerTake) break
        }
        return result
    }

    /**
     * Compares the address with separators removed against each '@'-bearing run in the symbolized
     * raw text; a run matches if it equals that form or ends with it right after an '@'.
     */
    fun spokenEquivalentInRaw(raw: String, address: String): Boolean {
        val normalizedAddress = address.lowercase()
        if (normalizedAddress.isEmpty()) return false
        val stripped = normalizedAddress.filterNot { it in localSeparatorSymbols }
        if (stripped.isEmpty()) return false
        val symbolized = symbolizeSpokenSeparators(raw.lowercase())
        return addressRuns(symbolized).any { run ->
            val candidate = run.filterNot { it in localSeparatorSymbols }
            candidate == stripped || candidate.endsWith(stripped) && candidate.getOrNull(candidate.length - stripped.length - 1) == '@'
        }
    }

    /**
     * Spaces and other ASCII punctuation end a run, but '@', separators and non-ASCII characters
     * stay inside it; runs without '@' are dropped.
     */
    private fun addressRuns(text: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        fun boundary(c: Char): Boolean = c.code < 0x80 && !isAsciiAlphanumeric(c) && c != '@' && c !in localSeparatorSymbols
        fun flush() {
            if (current.any { it == '@' }) result.add(current.toString())
            current.setLength(0)
        }
        for (c in text) {
            if (boundary(c)) flush() else current.append(c)
        }
        flush()
        return result
    }

    // Turns spoken "at" and separator words into symbols and glues them to their neighbours.
    private fun symbolizeSpokenSeparators(lowercasedRaw: String): String {
        // These punctuation marks become spaces so that a word like "at," still matches after
        // splitting.
        val squashed = lowercasedRaw.map { if (it in ",;:!?\"'()") ' ' else it }.joinToString("")
        val normalized = squashed.split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .map { token ->
                when {
                    token == "at" -> "@"
                    // Each separator word is replaced by the single symbol it maps to in
                    // AddressCarrier.separatorWords.
                    token in AddressCarrier.separatorWords -> AddressCarrier.separatorWords.getValue(token).toString()
                    else -> token
                }
            }
        val result = StringBuilder()
        var previousWasSymbol = false
        for (word in normalized) {
            val isSymbol = word.length == 1 && (word == "@" || word[0] in localSeparatorSymbols)
            if (result.isEmpty()) {
                result.append(word)
            } else if (isSymbol || previousWasSymbol) {
                result.append(word)
            } else {
                result.append(' ').append(word)
            }
            previousWasSymbol = isSymbol
        }
        return result.toString()
    }
}
