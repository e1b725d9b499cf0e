package com.telrivio.core

/** Detects a spoken or typed email address span in dictated words, binds it to an
 *  enrolled address, composes the per-session carrier term list and checks that the
 *  biased output states the selected address exactly once. A selected address is
 *  always the enrolled canonical string; a span is never composed into an address. */
object AddressCarrier {
    /** Maximum number of filler words the cue hunt may cross before the local part. */
    private const val cueMaxGap = 4

    /** Words that introduce an address. A cue before the local part marks the span as
     *  explicitly introduced; a spoken-`at` capture needs either a cue or separator
     *  evidence in its local part. */
    val cueWords: Set<String> = setOf("email", "emails", "e-mail", "e-mails", "address", "addresses")

    /** Fillers the cue hunt may cross; any other word stops the hunt, so a cue can't
     *  attach across unrelated content. */
    val cueFillerWords: Set<String> = setOf(
        "is", "was", "are", "be", "s", "it", "its",
        "to", "me", "us", "them", "my", "your", "his", "her", "our", "their",
        "the", "a", "an", "now", "new", "personal", "work", "official", "colon",
    )

    /** Spoken separator words and the symbol each stands for. */
    val separatorWords: Map<String, Char> = mapOf(
        "dot" to '.', "period" to '.',
        "underscore" to '_', "dash" to '-', "hyphen" to '-', "plus" to '+',
    )

    /** The spoken form of `@`. */
    const val atWord = "at"

    val localSeparatorSymbols: Set<Char> = setOf('_', '.', '-', '+')

    /** Strips leading and trailing characters that are neither letters nor digits. */
    fun trimEdgePunctuation(s: String): String {
        var start = 0
        var end = s.length
        while (start < end && !s[start].isLetterOrDigit()) start++
        while (end > start && !s[end - 1].isLetterOrDigit()) end--
        return s.substring(start, end)
    }

    /**
     * Spans and enrolled records share this normalization, so both sides compare on the same
     * surface.
     */
    fun normalizedSurface(s: String) = DictionaryApplier.normalizedSurface(s)

    data class Span(
        val localTokens: List<String>, // raw tokens before the separator
        val localComponents: List<String>,
        val joinedLocal: String,
        val domainLabels: List<String>, // normalized labels after it
        val domain: String,
        /** A cue word sits within cueMaxGap filler words before the local part. */
        val hasExplicitCue: Boolean,
    )

    fun addressTokens(text: String): List<String> {
        // "x @ y" reads back as "x@y": a loose marker is glued to its neighbours.
        val joined = text.replace(" @ ", "@")
        return joined.split(Regex("\\s+")).filter { it.isNotEmpty() }
    }

    /** True when a cue word sits within cueMaxGap positions before `localStart`, the hunt
     *  crossing filler words and stopping at the first other word. */
    private fun cueIntroduces(lower: List<String>, localStart: Int): Boolean {
        var i = localStart - 1
        var gap = 0
        // Checks up to cueMaxGap + 1 words back, so the cue may be followed by up to cueMaxGap
        // fillers. For example, "email is my new" then the local is cued.
        while (i >= 0 && gap <= cueMaxGap) {
            val w = trimEdgePunctuation(lower[i])
            if (w in cueWords) return true
            if (w !in cueFillerWords) return false
            gap += 1
            i -= 1
        }
        return false
    }

    /**
     * Detect the single email span in an utterance.
     *
     * Two surface patterns:
     *  - GLUED: a token containing `@` (`x@y` or a bare `@`), no cue needed.
     *  - SPOKEN: a spoken `at` with a resolvable local before it and a `label [dot label]…`
     *    domain after it whose final label is a valid TLD; captured only when cued or when
     *    the local carries separator evidence.
     *
     * Returns the span only when exactly one span is found; 0 or ≥2 ⇒ null.
     */
    fun detectAddressSpan(words: List<String>): Span? {
        if (words.isEmpty()) return null
        val lower = words.map { it.lowercase() }
        val spans = mutableListOf<Span>()
        for (i in words.indices) {
            if (words[i].contains("@")) spanFromAtToken(words, lower, i)?.let { spans.add(it) }
        }
        for (i in lower.indices) {
            // Edge trimming lets "at," count as the spoken separator.
            if (trimEdgePunctuation(lower[i]) == atWord) {
                spans.addAll(spanFromSpokenAt(words, lower, i).let { if (it != null) listOf(it) else emptyList() })
            }
        }
        // Two spans yield null even when they state the same address, e.g. a glued form and a
        // spoken form of one address in one utterance.
        return if (spans.size == 1) spans[0] else null
    }

    /**
     * A single `@` token: `x@y` or a bare `@`. Captured with no cue. Returns a span only when
     * both the local and the domain side resolve; otherwise null.
     */
    private fun spanFromAtToken(words: List<String>, lower: List<String>, i: Int): Span? {
        val parts = words[i].split("@")
        // "a@b@c" splits into three parts and is rejected; a bare "@" splits into two empty parts
        // and goes on.
        if (parts.size != 2) return null
        val pre = parts[0]
        val post = parts[1]
        // A tail like "x@gmail" that is not a dotted domain rejects the token. Only an empty tail,
        // as in "x@" or a bare "@", reads the domain from the following words.
        val domainLabels: List<String> = dottedDomainLabels(post) ?: run {
            if (post.isNotEmpty()) return null // a non-empty tail must be a dotted domain itself
            val (d, _) = parseDomainAfter(words, i + 1) ?: return null
            d
        }
        val localTokens: List<String>
        val localStart: Int
        if (pre.isNotEmpty()) {
            // A glued local starts at the @ token itself, so the cue hunt begins with the word
            // before that token.
            localTokens = listOf(pre); localStart = i
        } else {
            val lt = parseLocalBefore(words, i) ?: return null
            localTokens = lt; localStart = i - lt.size
        }
        return makeSpan(localTokens, domainLabels, cueIntroduces(lower, localStart))
    }

    /**
     * A spoken `at` with a resolvable local and domain.
     * `cued` = a cue word sits within `cueMaxGap` positions before the local's first token.
     * With a cue the span is captured always. Without one it is captured only when the local
     * carries a separator word (`dot`/`period`/`underscore`/`dash`/`hyphen`/`plus`) or a
     * token containing `_`.
     */
    private fun spanFromSpokenAt(words: List<String>, lower: List<String>, atIndex: Int): Span? {
        val (domainLabels, _) = parseDomainAfter(words, atIndex + 1) ?: return null
        val localTokens = parseLocalBefore(words, atIndex) ?: return null
        val localStart = atIndex - localTokens.size
        val cued = cueIntroduces(lower, localStart)
        val hasSeparatorEvidence =
            localTokens.any { isSeparatorWord(it) } || localTokens.any { it.contains("_") }
        // For example, "john at gmail dot com" with no cue is dropped, while "john dot smith at
        // gmail dot com" is captured because "dot" is separator evidence.
        if (!cued && !hasSeparatorEvidence) return null
        return makeSpan(localTokens, domainLabels, cued)
    }

    private fun isSeparatorWord(t: String): Boolean {
        val l = t.lowercase()
        return separatorWords.containsKey(trimEdgePunctuation(l))
    }

    private fun makeSpan(localTokens: List<String>, domainLabels: List<String>, hasExplicitCue: Boolean): Span? {
        val comps = localComponents(localTokens)
        // Empty when every local token is a separator word or normalizes to nothing.
        if (comps.isEmpty()) return null
        return Span(localTokens, comps, comps.joinToString(""), domainLabels, domainLabels.joinToString("."), hasExplicitCue)
    }

    /** `label [dot label]…` starting at startIndex; a final TLD is required. Also accepts an
     *  already-dotted token. Returns (labels, nextIndex). */
    private fun parseDomainAfter(words: List<String>, startIndex: Int): Pair<List<String>, Int>? {
        if (startIndex >= words.size) return null
        // A single dotted token such as "gmail.com" is the whole domain and consumes one word.
        dottedDomainLabels(words[startIndex])?.let { return it to (startIndex + 1) }
        if (!isDomainLabel(words[startIndex])) return null
        val labels = mutableListOf(normalizedSurface(words[startIndex]))
        var j = startIndex + 1
        while (j + 1 < words.size) {
            // Only "dot" joins domain labels; "period" is a local separator but ends the domain
            // here. A trailing "dot" with no label after it is left unconsumed.
            if (trimEdgePunctuation(words[j].lowercase()) != "dot" || !isDomainLabel(words[j + 1])) break
            labels.add(normalizedSurface(words[j + 1]))
            j += 2
        }
        // A domain needs at least two labels, so a single word is never taken as a domain.
        return if (labels.size >= 2 && isValidDomain(labels)) labels to j else null
    }

    /** Walk backwards from `endIndex` gathering the local part. The word right before
     *  `endIndex` must be a non-empty non-separator word; each preceding separator word
     *  pulls in the non-separator word before it, so `a dot b` reads as one local. */
    private fun parseLocalBefore(words: List<String>, endIndex: Int): List<String>? {
        val i = endIndex - 1
        if (i < 0 || words[i].isEmpty() || isSeparatorWord(words[i])) return null
        // Gather head-first: stops at the first word that is not preceded by a separator run.
        var tokens = mutableListOf(words[i])
        var first = i
        // Each step needs a separator word with a non-empty, non-separator word before it. For
        // example, "my john dot smith" followed by "at" gives [john, dot, smith], and "dot dot x"
        // stops before the first "dot".
        while (first - 2 >= 0 && isSeparatorWord(words[first - 1]) && !isSeparatorWord(words[first - 2]) && words[first - 2].isNotEmpty()) {
            // Prepending keeps the tokens in spoken order.
            tokens = mutableListOf(words[first - 2], words[first - 1]).apply { addAll(tokens) }
            first -= 2
        }
        return tokens
    }

    /** A token containing `.` whose normalized labels form a valid domain (≥2 non-empty
     *  labels, last a valid TLD). Otherwise null. */
    private fun dottedDomainLabels(token: String): List<String>? {
        val clean = trimEdgePunctuation(token)
        if (!clean.contains(".")) return null
        val labels = clean.split(".").map { normalizedSurface(it) }
        return if (labels.size >= 2 && isValidDomain(labels)) labels else null
    }

    /** A token that can be one domain label: its normalized surface is non-empty and it is
     *  not the spoken `dot` separator. */
    private fun isDomainLabel(token: String): Boolean {
        if (normalizedSurface(token).isEmpty()) return false // pure punctuation ⇒ no
        if (token.lowercase() == "dot") return false // the spoken separator is not a label
        return true
    }

    /** `labels` is a valid domain: every label non-empty and the last a valid TLD. */
    fun isValidDomain(labels: List<String>): Boolean =
        labels.size >= 2 && labels.all { it.isNotEmpty() } && isValidTLD(labels.last())

    const val minTLDLength = 2
    const val maxTLDLength = 24

    /** A TLD label is valid when minTLDLength..maxTLDLength chars, all ASCII letters. */
    fun isValidTLD(label: String): Boolean {
        // The bounds are inclusive and only ASCII letters are allowed, so "c0m" and non-ASCII
        // labels are rejected.
        if (label.length !in minTLDLength..maxTLDLength) return false
        return label.all { it < '\u0080' && it.isLetter() }
    }

    /** Local tokens → local components: separator words dropped, each other word split on
     *  `_`/`.`/`-`/`+`, normalized, non-empty parts kept in order. */
    fun localComponents(tokens: List<String>): List<String> = buildList {
        for (t in tokens) {
            if (trimEdgePunctuation(t.lowercase()) in separatorWords) continue
            // For example, "j.smith+news" splits into [j, smith, news]; empty parts from doubled
            // symbols are dropped.
            for (part in t.split(*localSeparatorSymbols.toCharArray())) {
                val n = normalizedSurface(part)
                if (n.isNotEmpty()) add(n)
            }
        }
    }

    /** An enrolled canonical email parsed into components. */
    data class ParsedEmail(
        val localComponents: List<String>,
        val joinedLocal: String,
        val domainLabels: List<String>,
        val domain: String,
    )

    /** Parse a canonical `local@domain` record into components for span matching, through the
     *  same localComponents normalization as the spoken-span side, so the enrolled record and the
     *  spoken span read an address identically. Returns null for a non-`local@domain` record, an
     *  empty-local record, or one whose domain is not valid. */
    fun parseEnrolledEmail(canonical: String): ParsedEmail? {
        val parts = canonical.split("@")
        if (parts.size != 2) return null
        val localRaw = parts[0]
        /**
         * Only the domain is edge-trimmed; the local relies on localComponents to drop edge
         * punctuation.
         */
        val domainRaw = trimEdgePunctuation(parts[1])
        // Components: localComponents splits the local on `_ . - +`, so a separator-shape
        // "local.part+tag" enrolls as {local, part, tag}.
        val comps = localComponents(listOf(localRaw))
        if (comps.isEmpty()) return null
        val labels = domainRaw.split(".").map { normalizedSurface(it) }
        if (!isValidDomain(labels)) return null
        return ParsedEmail(comps, comps.joinToString(""), labels, labels.joinToString("."))
    }

    /** An enrolled email: canonical string + parsed shape + confirmation count. */
    data class EnrolledEmail(
        val canonical: String,
        val parsed: ParsedEmail,
        val confirmations: Int,
    )

    enum class Branch { primary, rescue }

    private data class Scored(
        val e: EnrolledEmail,
        val joinedLocalNPD: Double,
        val domainNPD: Double,
        val composite: Double,
        /** Full-surface eligibility — gates Branch.primary only. */
        val primaryEligible: Boolean,
    )

    /** A span's binding to one enrolled email and the branch that bound it. Every
     *  field is copied from the enrolled record. */
    data class Selection(
        val canonical: String,
        val localComponents: List<String>,
        val domain: String,
        val branch: Branch,
    )

    // Primary-branch bounds on normalized phonetic distance.
    const val maxJoinedLocalNPD = 0.4
    const val maxDomainNPD = 0.4
    const val maxComponentNPD = 0.55
    const val maxAlignedLocalMeanNPD = 0.4
    // Rescue-branch bounds.
    const val rescueMaxDomainNPD = 0.2
    /**
     * The loose local bound relies on the tighter rescueMaxDomainNPD gate and on the cue
     * requirement checked above.
     */
    const val rescueMaxJoinedLocalNPD = 0.75
    // Composite ranking weights.
    const val localRankWeight = 0.6
    const val domainRankWeight = 0.4
    // Minimum composite gap over the runner-up to accept a candidate.
    const val ambiguityMargin = 0.08

    /**
     * Select the enrolled email to carry this span — two branches:
     *
     *  - PRIMARY: same component count, every component pair NPD ≤ maxComponentNPD, the
     *    length-weighted mean ≤ maxAlignedLocalMeanNPD, joined-local ≤ maxJoinedLocalNPD and
     *    domain ≤ maxDomainNPD; the best must beat the next by ≥ ambiguityMargin.
     *  - RESCUE: only for a cue-introduced span: exactly one domain within
     *    rescueMaxDomainNPD, its local within rescueMaxJoinedLocalNPD, its composite
     *    beating the best other enrolled email by ≥ ambiguityMargin.
     *
     * null = no carrier.
     */
    fun selectCandidate(span: Span, enrolled: List<EnrolledEmail>): Selection? {
        if (span.localComponents.isEmpty() || enrolled.isEmpty()) return null

        val scored = enrolled.map { e ->
            val jlNPD = DictionaryApplier.normalizedPhoneticDistance(
                span.joinedLocal, e.parsed.joinedLocal)
            val dNPD = DictionaryApplier.normalizedPhoneticDistance(span.domain, e.parsed.domain)
            // For example, a joined-local distance of 0.1 with a domain distance of 0.0 gives
            // 0.06; against 0.16 the gap of 0.10 clears ambiguityMargin.
            Scored(e, jlNPD, dNPD, localRankWeight * jlNPD + domainRankWeight * dNPD,
                isPrimaryEligible(span, e.parsed, jlNPD, dNPD))
        }

        // PRIMARY — full-surface match; a tie makes no decision.
        selectCandidateOrdered(scored.filter { it.primaryEligible })
            .let(::unambiguousBest)?.let { w ->
                return Selection(w.e.canonical, w.e.parsed.localComponents, w.e.parsed.domain, Branch.primary)
            }

        // RESCUE — cued spans only, domain-first, exactly-one gate.
        if (!span.hasExplicitCue) return null
        val domainMatches = scored.filter { it.domainNPD <= rescueMaxDomainNPD }
        // Two enrolled addresses whose domains both land within rescueMaxDomainNPD block the
        // rescue branch entirely, even when their locals differ widely.
        if (domainMatches.size != 1) return null
        val m = domainMatches[0]
        if (m.joinedLocalNPD > rescueMaxJoinedLocalNPD) return null
        val runnerUp = selectCandidateOrdered(scored.filter { it.e.canonical != m.e.canonical })
            .firstOrNull()
        // The runner-up is the best of all other enrolled emails, not just domain matches; if it
        // ranks ahead of m the gap is negative and the rescue fails.
        if (runnerUp != null && runnerUp.composite - m.composite < ambiguityMargin) return null
        return Selection(m.e.canonical, m.e.parsed.localComponents, m.e.parsed.domain, Branch.rescue)
    }

    /** Primary-branch eligibility for one enrolled email: same component count, the
     *  full-surface bounds, every aligned component within maxComponentNPD and the
     *  length-weighted aligned mean within maxAlignedLocalMeanNPD. */
    private fun isPrimaryEligible(
        span: Span, cand: ParsedEmail, joinedLocalNPD: Double, domainNPD: Double,
    ): Boolean {
        // Component counts must match, so a span with [john, smith] never primary-matches an
        // enrolled "johnsmith" even at zero joined distance; only the rescue branch can take it.
        if (span.localComponents.size != cand.localComponents.size) return false
        if (joinedLocalNPD > maxJoinedLocalNPD || domainNPD > maxDomainNPD) return false
        var weighted = 0.0
        var weight = 0.0
        for ((s, c) in span.localComponents.zip(cand.localComponents)) {
            val d = DictionaryApplier.normalizedPhoneticDistance(s, c)
            if (d > maxComponentNPD) return false
            // Each pair is weighted by its longer side. For example, distances 0.25 over weight 4
            // and 0.2 over weight 5 give a mean of (1.0 + 1.0) / 9 ≈ 0.22.
            val w = maxOf(s.length, c.length).toDouble()
            weighted += d * w
            weight += w
        }
        val mean = if (weight > 0) weighted / weight else 1.0
        return mean <= maxAlignedLocalMeanNPD
    }

    /** Composite ranking shared by both branches: composite ascending, then
     *  confirmations descending, then canonical ascending. */
    private fun selectCandidateOrdered(xs: List<Scored>): List<Scored> =
        xs.sortedWith(
            compareBy<Scored> { it.composite }
                .thenByDescending { it.e.confirmations }
                .thenBy { it.e.canonical },
        )

    /**
     * Composite ties never fall to the confirmations or canonical tie-breaks: a gap below
     * ambiguityMargin, zero included, returns null, so the sort order only decides which candidate
     * is compared first.
     */
    private fun unambiguousBest(xs: List<Scored>): Scored? {
        val best = xs.firstOrNull() ?: return null
        if (xs.size == 1) return best
        return if (xs[1].composite - best.composite >= ambiguityMargin) best else null
    }

    // --- Carrier composition + acceptance -----------------------------------------

    /** Maximum carrier list size, the address included. */
    const val maxCarrierTerms = 6

    /**
     * Compose the per-session carrier list. Terms whose normalized, space-free surface equals
     * a contiguous run of the address's local components are dropped; the list is then capped
     * below maxCarrierTerms, dropping speculative terms first (oldest first), and the address
     * is appended verbatim.
     */
    fun composeCarrier(existing: List<String>, address: String, speculative: Set<String>): List<String> {
        // Every contiguous run of the address's local components, joined without spaces.
        val componentRuns = HashSet<String>()
        // For components [john, smith, work], the runs are john, johnsmith, johnsmithwork, smith,
        // smithwork and work. An unparsable address adds no runs, so nothing is filtered.
        parseEnrolledEmail(address)?.let { email ->
            val comps = email.localComponents
            for (i in comps.indices) {
                var acc = ""
                for (j in i until comps.size) { acc += comps[j]; componentRuns.add(acc) }
            }
        }
        // A term like "john smith" normalizes, once spaces are removed, to the run "johnsmith" and
        // is dropped because the address itself carries it.
        val kept = existing.filter { term -> normalizedSurface(term).replace(" ", "") !in componentRuns }.toMutableList()
        // Drop speculative entries past the cap, first one first; otherwise the oldest term.
        // The address is never dropped.
        val specNorm = speculative.map { normalizedSurface(it) }.toHashSet()
        // One slot is kept free for the address, so the result never exceeds maxCarrierTerms.
        val capacity = maxOf(0, maxCarrierTerms - 1)
        while (kept.size > capacity) {
            // Each pass removes the first speculative term still in the list; once none is left,
            // it removes the entry at index 0.
            val idx = kept.indexOfFirst { normalizedSurface(it) in specNorm }
            kept.removeAt(if (idx >= 0) idx else 0)
        }
        return kept + address // the canonical address rides as a carrier term
    }

    /**
     * Acceptance check on the biased output: accept only when the output does not contain
     * "may mention" and states the address's local skeleton and domain exactly once.
     */
    fun acceptance(biasedText: String, address: String): Boolean {
        val parsed = parseEnrolledEmail(address) ?: return false
        if (biasedText.contains("may mention", ignoreCase = true)) return false
        val words = Tokenizer.words(biasedText)
        // Zero landings and two or more both reject, so an output stating the address twice, glued
        // or spoken, fails.
        return countLandings(words, parsed.joinedLocal, parsed.domain) == 1
    }

    private fun countLandings(words: List<String>, localSkeleton: String, domain: String): Int {
        var count = 0
        // Glued `@` token.
        for (i in words.indices) {
            if (!words[i].contains("@")) continue
            if (regionMatches(words, i, localSkeleton, domain)) count += 1
        }
        // Spoken `at` (cueless): landing = domain + local where the local's joined skeleton +
        // domain match the selected address.
        for (i in words.indices) {
            // Exact lowercase match with no edge trimming, so a token like "at," is not read as a
            // spoken at here.
            if (words[i].lowercase() != atWord) continue
            val (dLabels, _) = parseDomainAfter(words, i + 1) ?: continue
            val localTokens = parseLocalBefore(words, i) ?: continue
            if (matchesSelected(localTokens, dLabels, localSkeleton, domain)) count += 1
        }
        return count
    }

    private fun regionMatches(words: List<String>, i: Int, localSkeleton: String, domain: String): Boolean {
        val parts = words[i].split("@")
        if (parts.size != 2) return false
        val pre = parts[0]
        val post = parts[1]
        val domainLabels: List<String> = dottedDomainLabels(post) ?: run {
            if (post.isNotEmpty()) return false
            val (d, _) = parseDomainAfter(words, i + 1) ?: return false
            d
        }
        val localTokens: List<String> = if (pre.isNotEmpty()) listOf(pre) else parseLocalBefore(words, i) ?: return false
        return matchesSelected(localTokens, domainLabels, localSkeleton, domain)
    }

    private fun matchesSelected(localTokens: List<String>, domainLabels: List<String>, localSkeleton: String, domain: String): Boolean {
        val comps = localComponents(localTokens)
        if (comps.isEmpty()) return false
        // Only the separator-free skeleton is compared, so "john_smith" and "john.smith" both land
        // for an enrolled "john.smith"; the separator choice is never checked.
        return comps.joinToString("") == localSkeleton && domainLabels.joinToString(".") == domain
    }
}
