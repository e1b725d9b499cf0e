package ai.sysalia.windows.audio

import java.io.File

/**
 * Locates the `ffmpeg` binary used to transcode the captured WAV clip to AAC
 * `.m4a` (see [ClipEncoder]).
 *
 * Pure resolution logic (no process). The lookup order:
 *
 *  1. `SYSALIA_FFMPEG` env (or `sysalia.ffmpeg` property) — explicit override.
 *  2. The bundled runtime: `$(compose.application.resources.dir)/`
 *     (Compose Desktop), then `<user.dir>/{ffmpeg,resources}/`.
 *  3. System PATH — only when NOT running packaged, so a packaged install
 *     never silently uses a system ffmpeg.
 *  4. Else null.
 */
object FfmpegLocator {
    const val ENV_OVERRIDE: String = "SYSALIA_FFMPEG"
    const val PROP_OVERRIDE: String = "sysalia.ffmpeg"
    private const val RESOURCES_DIR_PROP = "compose.application.resources.dir"

    /** Platform-specific executable name. */
    fun binaryName(windows: Boolean = isWindows()): String = if (windows) "ffmpeg.exe" else "ffmpeg"

    /**
     * Resolve an ffmpeg executable, or null if none is available.
     *
     * @param windows Windows (`ffmpeg.exe`) vs Unix (`ffmpeg`).
     * @param env Environment; defaults to the live process env.
     * @param props Property lookup; defaults to [System.getProperty].
     * @param pathDirs PATH dirs; defaults to those from [env]. Only used when
     *   the JVM is NOT a packaged app.
     */
    fun resolve(
        windows: Boolean = isWindows(),
        env: Map<String, String> = System.getenv(),
        props: (String) -> String? = { System.getProperty(it) },
        pathDirs: List<String> = systemPathDirs(env),
    ): File? {
        val binary = binaryName(windows)

        // 1. Explicit override via env or property.
        val override = env[ENV_OVERRIDE]?.takeIf { it.isNotBlank() }
            ?: props(PROP_OVERRIDE)?.takeIf { it.isNotBlank() }
        // An override that is set but not executable returns null rather than falling through. A
        // bad override never silently picks a bundled or PATH binary.
        if (override != null) {
            val f = File(override)
            return if (f.isExecutableFile()) f else null
        }

        // 2. Bundled layout: the Compose resources dir, then ffmpeg/ or
        //    resources/ under user.dir.
        for (subdir in bundledDirs(props)) {
            val f = File(subdir, binary)
            if (f.isExecutableFile()) return f
        }

        // 3. Without a resources dir (not packaged), fall back to the system
        //    PATH. A packaged install must NOT reach here.
        val packaged = props(RESOURCES_DIR_PROP)?.isNotBlank() == true
        // A run counts as packaged only when the resources dir property is non-blank. Packaged
        // runs never search PATH.
        if (!packaged) {
            for (dir in pathDirs) {
                val f = File(dir, binary)
                if (f.isExecutableFile()) return f
            }
        }
        return null
    }

    /**
     * Order matters: resolve returns the first executable found, so the Compose resources dir wins
     * over user.dir.
     */
    private fun bundledDirs(props: (String) -> String?): List<String> = buildList(4) {
        props(RESOURCES_DIR_PROP)?.let { if (it.isNotBlank()) add(it) }
        props("user.dir")?.let { userDir ->
            add(File(userDir, "ffmpeg").path)
            add(File(userDir, "resources").path)
        }
    }

    /**
     * Blank segments, for example from "a::b", are dropped.
     */
    private fun systemPathDirs(env: Map<String, String>): List<String> =
        env["PATH"]?.split(File.pathSeparatorChar).orEmpty().filter { it.isNotBlank() }

    /**
     * Names ending in .exe are accepted even when canExecute() is false.
     */
    private fun File.isExecutableFile(): Boolean =
        isFile && (canExecute() || name.endsWith(".exe", ignoreCase = true))

    private fun isWindows(): Boolean =
        (System.getProperty("os.name") ?: "").lowercase().contains("win")
}
