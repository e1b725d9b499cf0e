package com.telrivio.core

/**
 * Kind constant names are lowercase, so name yields them as written.
 */
data class AtomicEdit(val kind: Kind, val from: String, val to: String) {
    enum class Kind { substitution, insertion, deletion }
}
