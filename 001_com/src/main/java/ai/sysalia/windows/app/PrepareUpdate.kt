package ai.sysalia.windows.app

import ai.sysalia.windows.update.WindowsRelease
import ai.sysalia.windows.update.WindowsUpdateInstaller

// ─── Auto-update ──────────────────────────────────────────────────

internal suspend fun prepareUpdate(
    updateInstaller: WindowsUpdateInstaller,
    release: WindowsRelease,
): WindowsUpdateInstaller.Prepared? =
    updateInstaller.prepare(release)
