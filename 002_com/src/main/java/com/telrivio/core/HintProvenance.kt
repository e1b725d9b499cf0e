package com.telrivio.core

/**
 * The form a cleanup hint matched through, in delivery preference order: the whole
 * canonical, its joined form (spaces dropped), a long constituent word of a multi-word
 * canonical, or a camel-case component. On equal distance the earlier value wins.
 */
enum class HintProvenance {
    whole,
    joinedWhole,
    constituent,
    camelComponent;

    /** True for matches against the whole term (directly or joined), which carry its full authority. */
    val isWholeAuthority: Boolean
        get() = this == whole || this == joinedWhole
}
