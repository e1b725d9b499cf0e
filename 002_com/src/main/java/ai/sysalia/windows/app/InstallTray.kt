/*
 * Passes trayImage() and the app name to the tray controller's install.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.platform.TrayController

/** Installs the tray icon. */
internal fun installTray(trayController: TrayController) {
    trayController.install(trayImage(), "Sysalia")
}
