package ai.sysalia.windows.update

import ai.sysalia.windows.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Comparator
import java.util.zip.ZipInputStream

/**
 * Download + verify + scheduled in-place swap of a Windows release zip.
 *
 * [prepare] only downloads and verifies the replacement image to a staging
 * dir; [swap] spawns a detached helper script that waits for this process to
 * exit, mirrors the staged image over the install, and optionally relaunches
 * the app. Nothing touches the install while the app is alive.
 *
 * The signature check uses [Ed25519Verifier] by default.
 */
class WindowsUpdateInstaller(
    private val httpClient: OkHttpClient,
    private val workDir: Path,
    private val verify: (bytes: ByteArray, sigBase64: String) -> Boolean = { bytes, sig ->
        Ed25519Verifier.verify(bytes, sig)
    },
    private val installDir: () -> Path? = ::currentInstallDir,
    private val isWindows: () -> Boolean = {
        System.getProperty("os.name")?.startsWith("Windows", true) == true
    }
) {
    data class Prepared(val release: WindowsRelease, val imageDir: Path)

    /** Download the release zip, enforce size, verify the Ed25519 signature,
     *  and unpack it into `workDir/new`. Returns null (logged) on any failure
     *  so a bad or partial download can never reach the swap step. */
    fun prepare(release: WindowsRelease): Prepared? {
        try {
            Files.createDirectories(workDir)
            val request = Request.Builder().url(release.url).header("User-Agent", "Dictate/0.1").get().build()
            val bytes = httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.i("update", "download failed ${response.code}")
                    // This return exits prepare itself, and use still closes the response.
                    return null
                }
                response.body?.bytes()
            } ?: return null

            // A release size of zero or less skips the size check.
            if (release.size > 0 && bytes.size.toLong() != release.size) {
                Log.i("update", "size mismatch: got ${bytes.size}, expected ${release.size}")
                return null
            }
            if (!verify(bytes, release.ed25519)) {
                Log.i("update", "signature REJECTED for build ${release.build}")
                return null
            }

            val imageDir = workDir.resolve("new")
            val partDir = workDir.resolve("new.part")
            // Leftovers from an earlier prepare are cleared, since /MIR would otherwise copy stale
            // files into the install. The staged image is replaced only after a complete unpack.
            deleteRecursively(partDir)
            Files.createDirectories(partDir)
            unzipInto(bytes, partDir)
            deleteRecursively(imageDir)
            Files.move(partDir, imageDir)
            Log.i("update", "prepared build ${release.build} at $imageDir")
            return Prepared(release, imageDir)
        } catch (e: Exception) {
            Log.i("update", "prepare failed: ${e.message}")
            return null
        }
    }

    /** Schedule the swap: spawn the relocation helper, then return so the
     *  caller can quit. The helper blocks until this PID is gone. Returns
     *  whether the helper was spawned. */
    fun swap(prepared: Prepared, relaunch: Boolean): Boolean {
        if (!isWindows()) return false
        val install = installDir() ?: run {
            Log.i("update", "no install dir resolved — cannot swap")
            return false
        }
        val exe = install.resolve("Sysalia.exe")
        val pid = ProcessHandle.current().pid()
        return try {
            val helper = workDir.resolve("apply.cmd")
            Files.writeString(helper, helperScript())
            // Helper args: pid to wait for, staged image, install dir, exe, relaunch flag.
            val args = arrayOf(
                "cmd.exe", "/c", helper.toString(),
                pid.toString(),
                prepared.imageDir.toString(),
                install.toString(),
                exe.toString(),
                if (relaunch) "1" else "0"
            )
            // The helper is not waited on; it has to outlive this process.
            ProcessBuilder(*args).directory(workDir.toFile()).start()
            Log.i("update", "swap helper launched (pid=$pid relaunch=$relaunch -> $install)")
            true
        } catch (e: Exception) {
            Log.i("update", "swap launch failed: ${e.message}")
            false
        }
    }

    /** Unpack [zipBytes] into [dest], refusing any entry that escapes it. */
    private fun unzipInto(zipBytes: ByteArray, dest: Path) {
        ZipInputStream(ByteArrayInputStream(zipBytes)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                // Backslash separators are turned into slashes so Windows-style entry names
                // produce subdirectories.
                val name = entry.name.replace('\\', '/')
                val target = dest.resolve(name).normalize()
                // Normalizing before the prefix check makes entries like "../x" resolve outside
                // dest and get rejected; one bad entry aborts the whole unpack.
                if (!target.startsWith(dest)) throw IllegalArgumentException("zip-slip blocked: ${entry.name}")
                if (entry.isDirectory || name.endsWith("/")) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    Files.newOutputStream(target).use { zin.copyTo(it) }
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
    }

    private fun deleteRecursively(dir: Path) {
        if (!Files.exists(dir)) return
        // Reverse order puts children before their parents, so each directory is empty when it is
        // deleted.
        Files.walk(dir).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
    }

    companion object {
        /** The jpackage install dir, derived from the `jpackage.app-path`
         *  system property (falling back to the current process command).
         *  Null unless that path points at `Sysalia.exe`. */
        fun currentInstallDir(): Path? = runCatching {
            (System.getProperty("jpackage.app-path") ?: ProcessHandle.current().info().command().orElse(null))
                ?.let(Paths::get)
                ?.takeIf { it.fileName?.toString().equals("Sysalia.exe", ignoreCase = true) }
                ?.parent
        }.getOrNull()

        /** Windows batch helper. Waits for the app PID, mirrors the staged
         *  image over the install with robocopy, optionally relaunches the
         *  exe, and removes the staged image when robocopy succeeded. */
        fun helperScript(): String = buildString {
            appendLine("@echo off")
            appendLine(":wait")
            // Find leaves errorlevel 0 only when the PID still appears in the task list, so the
            // loop polls once a second until this process has exited.
            appendLine("tasklist /FI \"PID eq %~1\" 2>NUL | find \"%~1\" >NUL")
            appendLine("if not errorlevel 1 (")
            appendLine("  timeout /t 1 /nobreak >NUL")
            appendLine("  goto wait")
            appendLine(")")
            appendLine("robocopy \"%~2\" \"%~3\" /MIR /R:3 /W:1 /NFL /NDL /NJH /NJS /NC /NS /NP >NUL")
            // The robocopy code is saved first so later commands cannot overwrite ERRORLEVEL
            // before the cleanup check.
            appendLine("set RC=%ERRORLEVEL%")
            // The relaunch runs whatever robocopy returned.
            appendLine("if \"%~5\"==\"1\" start \"\" \"%~4\"")
            // Robocopy exit codes below 8 mean the copy succeeded; from 8 up the staged image is
            // kept on disk.
            appendLine("if %RC% LSS 8 rmdir /s /q \"%~2\" >NUL 2>&1")
            appendLine("exit")
        }
    }
}
