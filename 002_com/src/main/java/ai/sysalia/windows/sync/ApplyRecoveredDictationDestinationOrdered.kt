/*
 * Wraps SlateStore.isPinned as a (String) -> Boolean value that forwards each id to the receiver.
 */
package ai.sysalia.windows.sync

// Function reference to `SlateStore.isPinned`.
@Suppress("unused")
internal class ApplyRecoveredDictationDestinationOrdered(private val receiver: SlateStore) : (String) -> Boolean {
    override fun invoke(id: String): Boolean =
        receiver.isPinned(id)
}
