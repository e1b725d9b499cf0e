package ai.sysalia.windows.slate

import com.telrivio.core.AutoTitlePolicy
import com.telrivio.core.SlateNoteRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounced, cancellable re-title scheduler.
 *
 * Waits until the time given by [AutoTitlePolicy.fireAt], asks [fetch] for a
 * fresh title and applies it only when the body has not changed since the
 * request was sent and the note is still eligible for auto-titling.
 */
class AutoTitler(
    private val scope: CoroutineScope,
    private val noteProvider: (noteId: String) -> SlateNoteRecord?,
    private val fetch: suspend (body: String) -> String?,
    private val applyTitle: (noteId: String, title: String) -> Unit,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    private val lock = Any()
    private val jobs = mutableMapOf<String, Job>()
    private val lastRegenAt = mutableMapOf<String, Double>()

    fun schedule(id: String) {
        val note = noteProvider(id) ?: return
        if (!AutoTitlePolicy.isEligible(note.title, note.titleSource)) return
        if (note.text.length < 12) return
        synchronized(lock) {
            // Each new schedule cancels the pending job, so only the last call within the wait
            // fires.
            jobs.remove(id)?.cancel()
            val due = AutoTitlePolicy.fireAt(now(), lastRegenAt[id])
            // Overdue times clamp to zero; for example, a due time 2.5 s from now gives 2500 ms.
            val delayMs = ((due - now()) * 1000).toLong().coerceAtLeast(0L)
            jobs[id] = scope.launch {
                delay(delayMs)
                titleNow(id)
            }
        }
    }

    internal suspend fun titleNow(id: String) {
        val note = noteProvider(id) ?: return
        if (!AutoTitlePolicy.isEligible(note.title, note.titleSource)) return
        if (note.text.length < 12) return
        val snapshot = note.text
        // Stamped before the fetch, so a failed or empty fetch still counts as a regeneration for
        // the next fireAt.
        synchronized(lock) { lastRegenAt[id] = now() }
        // Only the first 12000 characters of the body are sent.
        val raw = runCatching { fetch(snapshot.take(12000)) }.getOrNull()
            ?: return
        val title = AutoTitlePolicy.sanitize(raw)
        if (title.isEmpty()) return
        // Re-read because the note may have been edited, retitled or removed while the fetch ran.
        val current = noteProvider(id) ?: return
        // Apply only if the body is exactly what was sent.
        if (current.text != snapshot ||
            !AutoTitlePolicy.isEligible(current.title, current.titleSource)
        ) return
        // Skips a call that would change nothing.
        if (current.title == title && current.titleSource == "auto") return
        applyTitle(id, title)
    }

    fun cancelAll() {
        synchronized(lock) {
            jobs.values.forEach { it.cancel() }
            jobs.clear()
            // After this, the next schedule passes null to fireAt for every note.
            lastRegenAt.clear()
        }
    }
}
