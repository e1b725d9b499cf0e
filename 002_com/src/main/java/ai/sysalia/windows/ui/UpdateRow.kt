/*
 * Bundles an update check, an optional ready version, and check and restart callbacks.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.update.UpdateCheck

class UpdateRow(
    val check: UpdateCheck,
    val readyVersion: String?,
    val onCheck: () -> Unit,
    val onRestart: () -> Unit,
)
