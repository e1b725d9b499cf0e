/*
 * Tracks, for each address, the event ids it has won, in an immutable list of records. record
 * returns a new ledger together with the address's updated ids, and forget returns a ledger
 * without that address. Addresses are compared case-insensitively.
 */
package com.telrivio.core

/**
 * Per-address record of winning event ids, keyed by the lowercased address.
 * Beyond MAX_ADDRESSES the oldest records are evicted first, by insertion
 * order. Pure logic; persistence is up to the caller.
 */
data class AddressWinLedger(val records: List<Record> = emptyList()) {

    data class Record(
        val address: String,
        val events: List<String>,
        val updatedAt: Double,
    )

    /** Event ids recorded for the address, matched ignoring case; empty when unknown. */
    fun events(address: String): List<String> =
        records.firstOrNull { it.address.equals(address, ignoreCase = true) }?.events ?: emptyList()

    fun record(address: String, eventId: String, now: Double): Pair<AddressWinLedger, List<String>> {
        val key = address.lowercase()
        // A blank address or event id leaves the ledger unchanged and yields no events.
        if (key.isEmpty() || eventId.isEmpty()) {
            return Pair(this, emptyList())
        }
        val existing = records.firstOrNull { it.address.lowercase() == key }?.events ?: emptyList()
        val merged = existing.toMutableList()
        if (!merged.contains(eventId)) {
            merged += eventId
            // The trim removes from the end, so once REQUIRED_EVENTS ids are held, a further new
            // id is appended and then immediately removed.
            while (merged.size > REQUIRED_EVENTS) {
                merged.removeAt(merged.size - 1)
            }
        }
        // The record is re-added at the end with the caller's casing and the new timestamp, so
        // recording an address again makes it the newest.
        val next = records
            .filterNot { it.address.lowercase() == key }
            .toMutableList()
            .apply { add(Record(address, merged, now)) }
        // Records are evicted from the front, oldest first, keeping at most MAX_ADDRESSES.
        while (next.size > MAX_ADDRESSES) {
            next.removeAt(0)
        }
        return Pair(AddressWinLedger(next), merged)
    }

    fun forget(address: String): AddressWinLedger {
        val key = address.lowercase()
        val next = records.filterNot { it.address.lowercase() == key }
        // Returns the same instance when no record matched.
        return if (next.size == records.size) this else AddressWinLedger(next)
    }

    companion object {
        const val REQUIRED_EVENTS = 2
        const val MAX_ADDRESSES = 16
        fun eventId(takeId: String): String = AddressLearning.eventId(takeId)
    }
}
