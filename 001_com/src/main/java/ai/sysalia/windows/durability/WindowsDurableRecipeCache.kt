package ai.sysalia.windows.durability

import com.telrivio.core.DurableDictionarySnapshot
import com.telrivio.core.UserDictionary
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the immutable dictionary snapshot used for a recording and only republishes a fresh
 * snapshot once [refresh] is called.
 */
class WindowsDurableRecipeCache(
    initialDictionary: UserDictionary,
) {
    /**
     * Captured once here so a recording started before any refresh still has a snapshot.
     */
    private val dictionary = AtomicReference(DurableDictionarySnapshot.capture(initialDictionary))

    fun refresh(value: UserDictionary) {
        dictionary.set(DurableDictionarySnapshot.capture(value))
    }

    /**
     * Returns the last published capture; later dictionary edits stay invisible until refresh
     * replaces it.
     */
    internal fun dictionaryAtRecordStart(): DurableDictionarySnapshot = dictionary.get()
}
