package com.telrivio.core

/** Orders dictionary entries by id. */
internal class LearningEngineHoldCreatedComparator : Comparator<DictionaryEntry> { override fun compare(first: DictionaryEntry, second: DictionaryEntry) = compareValues(first.id, second.id) }
