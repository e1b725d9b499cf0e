/*
 * Decides, per device, when the multipoint reminder card is due, from a rolling window of slow
 * flags on successful starts. admit folds one start into an immutable EngageEducationState and
 * reports whether the card is earned. commitShow then stamps the show time, re-checking
 * eligibility first, so the cooldown only begins when a card is actually shown. Both return a
 * fresh state with a flag, and nothing is stored here, so callers must keep the returned state.
 * Eviction runs only inside admit, so the size bound is enforced after each new start.
 */
package com.telrivio.core

/**
 * Occasional reinforcement of [EngageEducation.COPY] for devices showing slow-but-successful starts:
 * at most once per device per cooldown, and only when enough of the device's last [WINDOW] takes went
 * slow *and* succeeded. Takes without terminal success never count (see [EngageTakeRecord.terminalSuccess]).
 *
 * Every method is pure. The number of tracked devices is bounded; when exceeded, the coldest entries
 * are evicted, ordered deterministically (last activity, then key).
 */
object EngageEducation {
    /** The exact, full reinforcement message. */
    const val COPY =
        "Audio from your headset started slowly. If it uses multipoint, turning that off may make starts faster."
    /** Slow-start threshold on Android, in milliseconds. */
    const val ANDROID_SLOW_MILLIS = 1_200
    /**
     * With a window of three and two required, the flags slow, fast, slow count 2 and earn the
     * card; a later fast start shifts the window to fast, slow, fast, which counts 1 and no longer
     * earns it.
     */
    const val WINDOW = 3
    const val SLOW_SUCCESSES_REQUIRED = 2
    /** At most one reminder per device per week. */
    const val COOLDOWN_MILLIS = 7L * 24 * 60 * 60 * 1000

    /** Fold one start into the device's window; return the new state and whether the card is now earned. */
    fun admit(
        record: EngageTakeRecord,
        state: EngageEducationState,
    ): Pair<EngageEducationState, Boolean> {
        // Failed takes and an empty key return the state unchanged with false, so the window only
        // ever holds outcomes of successful starts.
        if (!record.terminalSuccess || record.deviceKey.isEmpty()) return state to false
        // A device seen for the first time starts with an empty window, no show time, and this
        // record's time as its last activity.
        val existing = state.devices[record.deviceKey]
            ?: EngageEducationState.Device(emptyList(), null, record.atMillis)
        // takeLast keeps only the newest WINDOW flags, so the list stays capped even if a decoded
        // state held more.
        val window = (existing.recentSlow + record.slow).takeLast(WINDOW)
        // maxOf keeps lastActiveAtMillis from moving backwards when records arrive out of time
        // order.
        val updated = existing.copy(
            recentSlow = window,
            lastActiveAtMillis = maxOf(existing.lastActiveAtMillis, record.atMillis),
        )
        val next = evictColdestDevices(EngageEducationState(state.devices + (record.deviceKey to updated)), record.deviceKey)
        // Eligibility is judged on the updated device, which eviction never removes because it is
        // passed as the key to keep.
        return next to isEarned(updated, record.atMillis)
    }

    /** Record that the card showed if it is still earned; return the new state and whether it was recorded. */
    fun commitShow(
        deviceKey: String,
        nowMillis: Long,
        state: EngageEducationState,
    ): Pair<EngageEducationState, Boolean> {
        // An unknown device is not created here; the state is returned unchanged with false.
        val device = state.devices[deviceKey] ?: return state to false
        // Re-checked because the window or show time may have changed since admit reported the
        // card as earned.
        if (!isEarned(device, nowMillis)) return state to false
        val updated = device.copy(
            lastShownAtMillis = nowMillis,
            lastActiveAtMillis = maxOf(device.lastActiveAtMillis, nowMillis),
        )
        return EngageEducationState(state.devices + (deviceKey to updated)) to true
    }

    /** Pure gate arithmetic: enough slow starts in the window and an expired reminder cooldown. */
    internal fun isEarned(
        device: EngageEducationState.Device,
        nowMillis: Long,
    ): Boolean {
        val slowCount = device.recentSlow.count { it }
        if (slowCount < SLOW_SUCCESSES_REQUIRED) return false
        // A device never shown passes as soon as the slow count is met.
        val shown = device.lastShownAtMillis ?: return true
        // The comparison is inclusive: a device shown at time t is earned again at exactly t plus
        // COOLDOWN_MILLIS.
        return nowMillis - shown >= COOLDOWN_MILLIS
    }

    /**
     * The persisted map has a fixed size bound. When exceeded, evict the least-recently-active, ties
     * broken by key — and never the device just updated, so the current start's decision can't be
     * undone by its own write.
     */
    private fun evictColdestDevices(state: EngageEducationState, keeping: String): EngageEducationState {
        if (state.devices.size <= MAX_TRACKED_DEVICES) return state
        // Removes size minus the bound entries; since admit adds at most one key, nine devices
        // drop the single coldest device other than the kept one, with equal activity times
        // ordered by key so the choice does not depend on map order.
        val doomed = state.devices.entries
            .filter { it.key != keeping }
            .sortedWith(compareBy<Map.Entry<String, EngageEducationState.Device>>(
                { it.value.lastActiveAtMillis },
                { it.key },
            ))
            .take(state.devices.size - MAX_TRACKED_DEVICES)
            .map { it.key }
        return EngageEducationState(state.devices - doomed.toSet())
    }

    const val MAX_TRACKED_DEVICES = 8
}
