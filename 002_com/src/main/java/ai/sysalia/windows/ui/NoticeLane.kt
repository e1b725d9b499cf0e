/*
 * Callers post a caption and keep the returned serial, then later dismiss it with clearIfCurrent
 * or clear any transient with clearTransient. setTakeActive changes which education notices are
 * admitted. Every change funnels through publishLocked, which rewrites the current notice and both
 * caption flows together. So observers pick whichever flow suits them: the full notice with its
 * serial, or just the text of one priority.
 */
package ai.sysalia.windows.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A single priority lane shared by the two kinds of status caption the app shows — the
 * transient caption and the education caption. Routing both writers through this lane makes
 * exactly one caption visible at a time:
 *
 *  - The lane holds at most one [Notice], tagged [Priority].
 *  - [Priority.EDUCATION] is the lower class. It is accepted only when the lane is free (or holds
 *    another education notice) AND no take is in flight; it never replaces a live transient.
 *  - [Priority.TRANSIENT] always wins: it publishes immediately, superseding anything else.
 *  - Dismissing a specific notice is identity-based ([clearIfCurrent]), so a caption's own timed
 *    dismiss can never clear a *different* notice that arrived since.
 *
 * [current] is mirrored into [transientCaption] and [educationCaption] by priority. Every mutation
 * is serialised under [lock] so the flows never disagree.
 */
class NoticeLane {

    enum class Priority { EDUCATION, TRANSIENT }

    /** One caption occupying the lane. [serial] distinguishes two notices with identical text so
     *  [clearIfCurrent] clears only the exact notice the caller posted. */
    data class Notice(val priority: Priority, val text: String, val serial: Long)

    /**
     * Guards nextSerial, takeActive and every publishLocked call, so the acceptance checks and the
     * writes that follow them happen as one step.
     */
    private val lock = Any()

    private val _current = MutableStateFlow<Notice?>(null)
    val current: StateFlow<Notice?> = _current.asStateFlow()

    /** Text of the current notice while it is a [Priority.TRANSIENT] one, otherwise null. */
    private val _transientCaption = MutableStateFlow<String?>(null)
    val transientCaption: StateFlow<String?> = _transientCaption.asStateFlow()

    /** Text of the current notice while it is a [Priority.EDUCATION] one, otherwise null. */
    private val _educationCaption = MutableStateFlow<String?>(null)
    val educationCaption: StateFlow<String?> = _educationCaption.asStateFlow()

    /**
     * Starts at 1 and only increments, so serials are never reused within one lane and an old
     * serial can never match a newer notice.
     */
    private var nextSerial = 1L
    /**
     * Written only by setTakeActive and read only when admitting education notices; transients
     * ignore it.
     */
    private var takeActive = false

    /** Mirror "a take is in flight"; starting one drops a displayed education notice, and education
     *  notices are refused while it lasts. */
    fun setTakeActive(active: Boolean) = synchronized(lock) {
        takeActive = active
        // Example: education notice 3 showing, setTakeActive(true) clears the lane; a transient
        // showing at that moment stays up.
        if (active && _current.value?.priority == Priority.EDUCATION) publishLocked(null)
    }

    /**
     * Post a caption at [priority]. Returns the new notice's serial when it was shown, or `null`
     * when the lane refused it.
     */
    fun post(priority: Priority, text: String): Long? = postGated(priority, text) { true }

    /**
     * Like [post], but runs [commit] **under the lane lock, only once the lane admits the notice**.
     * The notice is shown only when [commit] returns `true`. Returns the shown notice's serial, or
     * `null` when the lane refused the notice or [commit] returned `false`.
     */
    fun postGated(priority: Priority, text: String, commit: () -> Boolean): Long? = synchronized(lock) {
        // The admission check runs before commit, so commit's side effects only happen for notices
        // the lane would show.
        if (!acceptsLocked(priority)) return@synchronized null
        if (!commit()) return@synchronized null
        // The serial is taken only after commit succeeds, so refused or vetoed posts do not
        // advance nextSerial.
        val notice = Notice(priority, text, nextSerial++)
        publishLocked(notice)
        notice.serial
    }

    /** Clear [serial] only if it is still the current notice — its own timed dismiss. No-op when a
     *  newer notice has since taken the lane. */
    fun clearIfCurrent(serial: Long) = synchronized(lock) {
        // Example: post returns 5, then a transient gets 6; the dismiss for 5 sees serial 6 and
        // does nothing.
        if (_current.value?.serial == serial) publishLocked(null)
    }

    /** Dismiss whatever transient is showing. Leaves an education caption untouched. */
    fun clearTransient() = synchronized(lock) {
        if (_current.value?.priority == Priority.TRANSIENT) publishLocked(null)
    }

    private fun acceptsLocked(priority: Priority): Boolean = when (priority) {
        Priority.TRANSIENT -> true
        // An admitted education notice replaces an education one already showing. Example:
        // education 3 is showing and a new one gets 4, so clearIfCurrent(3) becomes a no-op.
        Priority.EDUCATION -> !takeActive && (_current.value == null ||
            _current.value?.priority == Priority.EDUCATION)
    }

    /**
     * Captions are derived only here, so each is null unless current has its priority; publishing
     * null clears all three.
     */
    private fun publishLocked(notice: Notice?) {
        _current.value = notice
        _transientCaption.value = notice?.takeIf { it.priority == Priority.TRANSIENT }?.text
        _educationCaption.value = notice?.takeIf { it.priority == Priority.EDUCATION }?.text
    }
}
