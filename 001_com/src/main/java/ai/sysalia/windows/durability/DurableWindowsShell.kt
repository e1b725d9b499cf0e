package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeOwner

/**
 * The app's clip services that a [WindowsDurableRetryRunner] built without its own clip lambdas
 * falls back to. The app registers them once with [install] (services); [install] () hands them
 * out and fails loudly when nothing was registered.
 */
object DurableWindowsShell {

    /** A clip's storage object path. */
    data class ClipStoragePath(val storagePath: String)

    interface ClipServices {
        /** Re-uploads the clip of a pending take from its recovered WAV. */
        suspend fun resumePendingClipUpload(takeId: String, owner: DurableTakeOwner, wav: ByteArray)

        /** Tombstones the take's clip row; [fallbackPath] names the object when no row is found. */
        suspend fun clipTombstoneResult(owner: DurableTakeOwner, takeId: String, fallbackPath: String): ClipStoragePath

        /** Storage path of the take's live server clip row, or null when none exists. */
        suspend fun liveServerClipStoragePath(owner: DurableTakeOwner, takeId: String): ClipStoragePath?
    }

    @Volatile
    private var services: ClipServices? = null

    fun install(services: ClipServices) {
        this.services = services
    }

    fun install(): ClipServices =
        checkNotNull(services) { "no Windows clip services installed for the durable retry runner" }
}
