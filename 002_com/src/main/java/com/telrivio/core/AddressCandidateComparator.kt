/*
 * Gives enrolled emails a sort order by canonical address.
 */
package com.telrivio.core

import kotlin.Comparator

/**
 * Orders enrolled emails by their canonical address.
 */
internal class AddressCandidateComparator : Comparator<AddressCarrier.EnrolledEmail> {
    /**
     * Emails whose canonical addresses are equal compare as 0, so sorted sets keep only one of
     * them.
     */
    override fun compare(
        a: AddressCarrier.EnrolledEmail,
        b: AddressCarrier.EnrolledEmail,
    ): Int = compareValues(a.canonical, b.canonical)
}
