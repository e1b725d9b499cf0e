package com.telrivio.core

/** Holds a user dictionary. */
class DictionarySnapshot(
    val dictionary: UserDictionary,
)
