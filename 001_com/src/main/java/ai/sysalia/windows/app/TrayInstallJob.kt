package ai.sysalia.windows.app

import ai.sysalia.windows.platform.TrayController

class TrayInstallJob(
    private val trayController: TrayController,
) {
    suspend fun run() {
        // Installs the tray icon from trayImage() under the app name.
        trayController.install(trayImage(), "Sysalia")
    }
}
