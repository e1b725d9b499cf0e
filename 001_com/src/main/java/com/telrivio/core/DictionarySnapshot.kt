package com.telrivio.core

/**
 * A view of the personal dictionary captured at one point in time.
 */
class DictionarySnapshot internal constructor(
    /** The captured dictionary. */
    val dictionary: UserDictionary,
)
