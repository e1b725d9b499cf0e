/*
 * Scores how closely a spoken email address matches an enrolled one and reports each cue in a
 * Breakdown. score first rejects pairs whose TLD or label count differ, then measures
 * edit-distance similarity of the joined local-parts and of the hosts, plus Double Metaphone
 * agreement of the local-parts. These cues are blended by fixed weights into a value in [0,1000].
 * The blend is kept only when the local-parts are identical or their metaphone keys agree;
 * otherwise the total is zero.
 */
package com.telrivio.core

import kotlin.math.max

/**
 * Spoken-versus-enrolled ADDRESS (email) match strength, in [0,1000].
 *
 * Blends the similarity of the joined local-parts with two further cues:
 *
 *  - phonetic agreement between the joined local-parts (the Double Metaphone
 *    primary keys match), and
 *  - domain exactness (host similarity, same TLD, same label count).
 *
 * Pure integer arithmetic.
 */
object AddressMatch {
    /** Fixed-point denominator: every score is an Int in [0,1000]. */
    const val scale: Int = 1000

    /**
     * The five weights sum to scale, so a blend of cues that are each in [0,1000], divided by
     * scale, also stays in [0,1000].
     */
    const val weightJoinedLocal = 500
    const val weightJoinedMetaphone = 150
    const val weightDomain = 200
    const val weightTLDExact = 100
    const val weightLabelCount = 50

    data class Local(val components: List<String>) {
        val joined: String get() = components.joinToString("")
    }

    data class Domain(val labels: List<String>) {
        val tld: String get() = labels.lastOrNull() ?: ""
        /**
         * For labels ["mail","corp","org"] the tld is "org" and the host is "mail.corp"; with no
         * labels both are empty.
         */
        val host: String get() = labels.dropLast(1).joinToString(".")
    }

    data class Breakdown(
        val joinedLocal: Int,
        val joinedMetaphone: Int,
        val domain: Int,
        val tldExact: Int,
        val labelCount: Int,
        val total: Int,
    ) {
        /** The blend before the no-evidence-of-identity suppression step. */
        val compositional: Int
            get() = (weightJoinedLocal * joinedLocal + weightJoinedMetaphone * joinedMetaphone +
                    weightDomain * domain + weightTLDExact * tldExact +
                    weightLabelCount * labelCount) / scale
    }

    fun score(spokenLocal: Local, spokenDomain: Domain, enrolledLocal: Local, enrolledDomain: Domain): Breakdown {
        val tldExact = if (spokenDomain.tld == enrolledDomain.tld) scale else 0
        val labelCount = if (spokenDomain.labels.size == enrolledDomain.labels.size) scale else 0
        if (tldExact == 0 || labelCount == 0) {
            // Wrong hierarchy — never an address match. Checking this first also
            // spares the Metaphone work.
            return Breakdown(0, 0, 0, tldExact, labelCount, 0)
        }
        val sLocal = spokenLocal.joined
        val eLocal = enrolledLocal.joined
        val joinedLocal = similarity(sLocal, eLocal)
        val joinedMetaphone = metaphoneAgreement(sLocal, eLocal)
        val domain = similarity(spokenDomain.host, enrolledDomain.host)
        // This is the same formula as Breakdown.compositional, so a caller can recover the
        // unsuppressed blend from any returned Breakdown.
        val compositional = (weightJoinedLocal * joinedLocal + weightJoinedMetaphone * joinedMetaphone +
                weightDomain * domain + weightTLDExact * tldExact +
                weightLabelCount * labelCount) / scale
        // Identity clauses: the total counts only with either the verbatim
        // local-part or agreeing metaphone phonetics; otherwise it is zero.
        val sufficient = sLocal == eLocal || joinedMetaphone == scale
        val total = if (sufficient) compositional else 0
        return Breakdown(joinedLocal, joinedMetaphone, domain, tldExact, labelCount, total)
    }

    fun similarity(a: String, b: String): Int {
        if (a == b) return scale
        val longer = max(a.length, b.length)
        if (longer == 0) return scale
        // For "anna" versus "ana" the distance is 1 and longer is 4, so normalized is 250 and the
        // similarity is 750.
        val normalized = Phonetics.levenshtein(a, b) * scale / longer
        return if (normalized >= scale) 0 else scale - normalized
    }

    fun metaphoneAgreement(a: String, b: String): Int {
        val ka = Phonetics.doubleMetaphone(a).primary
        val kb = Phonetics.doubleMetaphone(b).primary
        // A match on an empty key is no evidence.
        return if (ka.isNotEmpty() && ka == kb) scale else 0
    }
}
