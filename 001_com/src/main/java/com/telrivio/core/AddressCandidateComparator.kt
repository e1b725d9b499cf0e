package com.telrivio.core

import kotlin.comparisons.compareValues

/**
 * Orders enrolled emails by canonical value; compareValues puts nulls first.
 */
private class AddressCandidateComparator : Comparator<AddressCarrier.EnrolledEmail> {
    override fun compare(a: AddressCarrier.EnrolledEmail, b: AddressCarrier.EnrolledEmail): Int =
        compareValues(a.canonical, b.canonical)
}
