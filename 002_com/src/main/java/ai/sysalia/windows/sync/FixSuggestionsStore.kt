/*
 * Holds the dictionary fix suggestions for the current owner in one StateFlow, with each answer's
 * processing phase kept in that same state value. refresh resets the state when the owner changed,
 * then fetches in the scope and publishes only if the owner is still the same. answer claims a row
 * with compareAndSet before launching its request. It then publishes the result, reports
 * dictionary changes and expires stale rows. Every asynchronous update passes the ticket captured
 * when its work began.
 */
package ai.sysalia.windows.sync

import com.telrivio.core.DictionaryFixSuggestion
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.FixSuggestionAnswer
import com.telrivio.core.FixSuggestionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Single read-and-mutate store for the Fix My Dictionary suggestions.
//
// Every answer's processing state lives INSIDE the same owner-stamped `FixSuggestionsState` that
// lists the suggestion — never in a side-channel marker that must be separately invalidated.
class FixSuggestionsStore(
    private val scope: CoroutineScope,
    // The current owner read NOW; null means there is no owner, and the store neither queries nor
    // mutates.
    private val currentOwner: () -> DurableTakeOwner?,
    private val fetch: suspend (DurableTakeOwner) -> List<DictionaryFixSuggestion>,
    private val answerFn: suspend (DurableTakeOwner, String, FixSuggestionAnswer) -> String,
    private val onDictionaryChanged: () -> Unit,
    private val staleRowMs: Long = 2_500L,
) {
    /**
     * All mutation goes through update or compareAndSet on this flow, so readers only ever see
     * whole state values.
     */
    private val _state = MutableStateFlow(FixSuggestionsState())
    val state: StateFlow<FixSuggestionsState> = _state.asStateFlow()

    // Reset BEFORE any await whenever the owner changed. A fetch that fails publishes nothing, and a
    // fetch that completes after an owner change publishes nothing.
    fun refresh(): Job? {
        val owner = currentOwner()
        // The reset happens before the launch, so readers never see the previous owner's rows
        // while the fetch is pending.
        _state.update { if (it.ticket.owner == owner) it else it.reset(owner) }
        // The ticket is read after the reset, so it always belongs to the owner being fetched for.
        val ticket = _state.value.ticket
        if (owner == null) return null
        return scope.launch {
            // A thrown fetch becomes null here and ends the job without touching the state.
            val suggestions = runCatching { fetch(owner) }.getOrNull() ?: return@launch
            if (currentOwner() == owner) _state.update { it.loaded(ticket, suggestions) }
        }
    }

    // The claim is published synchronously before this method returns or launches the request:
    // compareAndSet returns false if ANY other mutation already changed the state. The row's
    // processing phase is published atomically in the same state value; no await, no global lock.
    fun answer(suggestion: DictionaryFixSuggestion, answer: FixSuggestionAnswer): Job? {
        val owner = currentOwner() ?: return null
        val before = _state.value
        if (before.ticket.owner != owner) return null

        // A null from begin ends the call with no claim and no request.
        val started = before.begin(suggestion.id) ?: return null
        // If any update landed after before was read, the swap fails and this call returns null
        // without retrying.
        if (!_state.compareAndSet(before, started)) return null
        val ticket = started.ticket

        return scope.launch {
            val status = runCatching { answerFn(owner, suggestion.id, answer) }.getOrNull()

            // Once the owner has changed, the result of the request is dropped.
            if (currentOwner() != owner) return@launch

            // A failed request marks the row failed and publishes nothing else.
            if (status == null) {
                _state.update { it.failed(ticket, suggestion.id) }
                return@launch
            }

            _state.update { it.answered(ticket, suggestion.id, status) }

            // Every later read is from the PUBLISHED state -- NO suspension since the answered
            // update. If the state was reset to a fresh ticket meanwhile, nothing more is published.
            if (_state.value.ticket != ticket) return@launch

            // An answer that changed the dictionary is reported immediately.
            if (FixSuggestionsState.changesDictionary(status)) onDictionaryChanged()

            // Only `stale` keeps a row in the sheet, which expires after `staleRowMs`.
            if (status != "stale") return@launch

            delay(staleRowMs)

            // The owner is checked again because it may have changed during the delay.
            if (currentOwner() == owner) _state.update { it.expired(ticket, suggestion.id) }
        }
    }

    // Resets to an owner-empty state, synchronously on the calling thread.
    fun clear() {
        _state.update { it.reset(null) }
    }
}
