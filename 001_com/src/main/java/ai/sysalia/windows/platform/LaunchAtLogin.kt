package ai.sysalia.windows.platform

import ai.sysalia.windows.update.WindowsUpdateInstaller
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.file.Path

/**
 * "Start at sign-in" for the Windows build.
 *
 * Uses a per-user value under the HKCU Run key. The registered command targets the installed
 * launcher `Sysalia.exe` and passes `--autostart`. Nothing is written when there is no
 * installed launcher, and a stale value is repaired only while login-start is already enabled.
 */
object LaunchAtLogin {
    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val VALUE_NAME = "Sysalia"

    /** The Run-key command line for [exe]: the quoted path followed by `--autostart`. */
    fun commandFor(exe: java.nio.file.Path): String = "\"$exe\" --autostart"

    /**
     * The launcher `Sysalia.exe` inside the current install dir, or null when there is no
     * install dir (e.g. a dev run).
     */
    private fun launcherExe(): java.nio.file.Path? =
        ai.sysalia.windows.update.WindowsUpdateInstaller.currentInstallDir()?.resolve("Sysalia.exe")

    fun isAvailable(): Boolean = launcherExe() != null

    /**
     * Any registry failure reads as disabled, which also makes repairIfStale do nothing.
     */
    fun isEnabled(): Boolean = runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)
    }.getOrDefault(false)

    fun setEnabled(on: Boolean) {
        runCatching {
            // The return exits setEnabled itself because runCatching is inline, so without a
            // launcher even turning it off leaves any existing Run value in place.
            val exe = launcherExe() ?: return
            if (on) {
                Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME, commandFor(exe),
                )
            } else if (isEnabled()) {
                // Reached only when the value exists, so no delete of an absent value is
                // attempted; registry errors are swallowed like all others here.
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)
            }
        }
    }

    /**
     * Repair a STALE Run value only: if login-start is enabled but the registered command no
     * longer matches [commandFor], rewrite it. Does nothing without an installed launcher, and
     * it never *enables*, so a user's "off" choice is never overridden.
     */
    fun repairIfStale() {
        runCatching {
            val exe = launcherExe() ?: return
            if (!isEnabled()) return
            val want = commandFor(exe)
            val stored = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)
            // Writes only on a mismatch, so a correct value causes no registry write on each call.
            if (stored != want) {
                Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME, want)
            }
        }
    }
}
