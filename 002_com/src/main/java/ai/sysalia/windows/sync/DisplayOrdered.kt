/*
 * Function value that passes each id straight to the receiver's isPinned.
 */
package ai.sysalia.windows.sync

// Function reference to `SlateStore.isPinned`.
@Suppress("unused")
internal class DisplayOrdered(private val receiver: SlateStore) : (String) -> Boolean {
    override fun invoke(id: String): Boolean =
        receiver.isPinned(id)
}
