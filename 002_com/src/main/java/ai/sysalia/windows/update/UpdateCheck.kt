package ai.sysalia.windows.update

/** Where the update check / download / install is in its lifecycle. */
sealed interface UpdateCheck {
    /** Nothing started yet. */
    data object Idle : UpdateCheck

    /** Fetching the release manifest. */
    data object Checking : UpdateCheck

    /** Downloading the update. */
    data object Downloading : UpdateCheck

    /** Installing the update. */
    data object Installing : UpdateCheck

    /** No newer build available. */
    data object UpToDate : UpdateCheck

    /** The check/download/install failed. */
    data class Failed(val message: String, val title: String = "Couldn't check for updates") : UpdateCheck
}
