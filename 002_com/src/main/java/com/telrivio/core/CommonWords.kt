/*
 * A small bundled list of everyday English: function words (stopwords), the most frequent content
 * words, and contractions. Spans made only of such words are weak evidence for a dictionary entry.
 */
package com.telrivio.core

/**
 * Membership tests over the built-in lists. Words are compared lowercased, with a typographic
 * apostrophe (’) read as a plain one, so "Don’t" and "don't" are the same contraction. Every
 * stopword is also common.
 */
object CommonWords {

    /** Function words: articles, pronouns, auxiliaries, prepositions, conjunctions. */
    private val stopwords: Set<String> = setOf(
        "a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are",
        "as", "at", "be", "because", "been", "before", "being", "below", "between", "both", "but",
        "by", "can", "could", "did", "do", "does", "doing", "down", "during", "each", "few", "for",
        "from", "further", "had", "has", "have", "having", "he", "her", "here", "hers", "herself",
        "him", "himself", "his", "how", "i", "if", "in", "into", "is", "it", "its", "itself", "just",
        "may", "me", "might", "more", "most", "must", "my", "myself", "no", "nor", "not", "now", "of",
        "off", "on", "once", "only", "or", "other", "ought", "our", "ours", "ourselves", "out", "over",
        "own", "same", "shall", "she", "should", "so", "some", "such", "than", "that", "the", "their",
        "theirs", "them", "themselves", "then", "there", "these", "they", "this", "those", "through",
        "to", "too", "under", "until", "up", "upon", "us", "very", "was", "we", "were", "what", "when",
        "where", "which", "while", "who", "whom", "whose", "why", "will", "with", "would", "yet", "you",
        "your", "yours", "yourself", "yourselves",
    )

    /** Frequent English content words and fillers that are not stopwords. */
    private val frequent: Set<String> = setOf(
        "able", "across", "actually", "add", "age", "ago", "agree", "ah", "air", "almost", "alone",
        "along", "already", "also", "although", "always", "another", "answer", "anyone", "anything",
        "anyway", "area", "around", "ask", "asked", "away", "back", "bad", "bed", "best", "better",
        "big", "bit", "black", "body", "book", "boy", "bring", "brought", "build", "business", "buy",
        "call", "called", "came", "car", "care", "case", "cause", "change", "check", "child",
        "children", "city", "class", "clear", "close", "cold", "come", "comes", "coming", "company",
        "course", "cut", "day", "days", "dear", "different", "done", "door", "dr", "early",
        "easy", "eat", "else", "end", "enough", "even", "evening", "ever", "every", "everyone",
        "everything", "eye", "eyes", "face", "fact", "family", "far", "feel", "felt", "file", "find",
        "fine", "first", "five", "follow", "food", "found", "four", "free", "friend", "friends",
        "front", "full", "fun", "game", "gave", "get", "gets", "getting", "girl", "give", "given",
        "go", "goes", "going", "gone", "good", "got", "great", "group", "guess", "guy", "guys", "half",
        "hand", "hands", "happen", "happy", "hard", "head", "hear", "heard", "hello", "help", "hey",
        "hi", "high", "hold", "home", "hope", "hot", "hour", "hours", "house", "however", "huh",
        "idea", "important", "inside", "instead", "issue", "job", "keep", "kind", "knew", "know",
        "known", "large", "last", "late", "later", "least", "leave", "left", "less", "let", "life",
        "light", "like", "likely", "line", "list", "little", "live", "long", "look", "looking", "lot",
        "lots", "love", "low", "made", "make", "makes", "making", "man", "many", "matter", "maybe",
        "mean", "means", "meet", "meeting", "men", "mind", "minute", "minutes", "miss", "moment",
        "money", "month", "months", "morning", "mother", "move", "mr", "mrs", "much", "name", "need",
        "needs", "never", "new", "next", "nice", "night", "nothing", "number", "oh", "ok", "okay",
        "old", "one", "open", "order", "others", "outside", "page", "part", "people", "perhaps",
        "person", "place", "plan", "play", "please", "point", "possible", "power", "pretty",
        "probably", "problem", "program", "put", "question", "quite", "rather", "read", "ready",
        "real", "really", "reason", "right", "room", "run", "said", "saw", "say", "saying", "says",
        "school", "second", "see", "seem", "seems", "seen", "send", "sent", "set", "several", "show",
        "side", "since", "small", "someone", "something", "sometimes", "soon", "sorry", "sound",
        "start", "state", "still", "stop", "story", "sure", "system", "take", "taken", "talk", "team",
        "tell", "ten", "thank", "thanks", "thing", "things", "think", "thought", "three", "time",
        "times", "today", "together", "told", "tomorrow", "took", "top", "toward", "tried", "true",
        "try", "trying", "turn", "two", "uh", "um", "understand", "use", "used", "using", "usually",
        "want", "wanted", "wants", "water", "way", "ways", "week", "weeks", "well", "went", "whatever",
        "white", "whole", "wife", "within", "without", "woman", "women", "word", "words", "work",
        "working", "world", "write", "wrong", "yeah", "year", "years", "yes", "yesterday", "young",
    )

    /** Contractions, written with a plain apostrophe. */
    private val contractions: Set<String> = setOf(
        "ain't", "aren't", "can't", "couldn't", "didn't", "doesn't", "don't", "hadn't", "hasn't",
        "haven't", "he'd", "he'll", "he's", "here's", "how's", "i'd", "i'll", "i'm", "i've", "isn't",
        "it'd", "it'll", "it's", "let's", "mightn't", "mustn't", "needn't", "shan't", "she'd",
        "she'll", "she's", "shouldn't", "that'll", "that's", "there's", "they'd", "they'll",
        "they're", "they've", "wasn't", "we'd", "we'll", "we're", "we've", "weren't", "what's",
        "when's", "where's", "who'd", "who'll", "who's", "why's", "won't", "wouldn't", "y'all",
        "you'd", "you'll", "you're", "you've",
    )

    /**
     * lowercase() uses the invariant locale, so "I" becomes "i" whatever the system locale is.
     * Only U+2019 is replaced; other apostrophe-like characters stay as they are, and nothing is
     * trimmed and no punctuation is stripped, so callers must pass bare tokens: "the," or " the"
     * is found in no list. Example: "Don’t" becomes "don’t" and then "don't", which is in the
     * contractions set. Neither the stopword list nor the frequent list contains an apostrophe, so
     * the replacement only changes the result of contraction lookups. Every public check goes
     * through this key, so the lists must be written lowercase with plain apostrophes for a lookup
     * to find them.
     */
    private fun key(word: String): String = word.lowercase().replace('\u2019', '\'')

    /** True for a function word such as "the", "of" or "would". */
    fun isStopword(word: String): Boolean = key(word) in stopwords

    /** True for a stopword or one of the frequent everyday words. */
    fun isCommon(word: String): Boolean {
        // The key is computed once and used for both lookups, so normalization runs a single time
        // per call. Both sets are hash sets, so each test is a constant-time lookup, not a scan.
        // Example: "The" gives "the", which is a stopword, while "Actually" gives "actually",
        // which is found only in the frequent list. Both return true here, but isStopword returns
        // true only for the first. Because this method takes the union, callers that want to tell
        // function words from content words must call isStopword separately.
        val k = key(word)
        // The stopword set is checked first, and the frequent set is consulted only when that
        // fails. Either order gives the same answer, because the result is a plain union. A word
        // in neither list, such as "Paris" (key "paris"), returns false here.
        // isCommonOrContraction then builds the key a second time to look in the contractions set.
        // Example: "can't" is not common, so it passes only the contraction test, while "can"
        // passes here as a stopword. Contractions are deliberately left out of this union, so
        // callers asking only for common words get false for "don't".
        return k in stopwords || k in frequent
    }

    /** True for a common word or a contraction such as "don't". */
    fun isCommonOrContraction(word: String): Boolean = isCommon(word) || key(word) in contractions
}
