package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseConfig
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Where the app keeps its files and which backend it talks to.
 *
 * The data folder is `%APPDATA%\Sysalia` on Windows; elsewhere `$XDG_DATA_HOME/Sysalia` or
 * `~/.local/share/Sysalia`. `SYSALIA_DATA_DIR` overrides it, so a run or a test can keep its
 * files apart. Every member is read on each call; nothing is created here.
 */
object AppConfig {
    private const val APP_DIR_NAME = "Sysalia"

    /**
     * Backend endpoints from `SUPABASE_URL` / `SUPABASE_ANON_KEY`. Throws when either is
     * missing, since nothing can sign in without them.
     */
    fun resolveSupabase(): SupabaseConfig =
        SupabaseConfig.fromEnv()
            ?: error("SUPABASE_URL and SUPABASE_ANON_KEY must be set")

    fun appDataDir(): Path {
        env("SYSALIA_DATA_DIR")?.let { return Paths.get(it) }
        val os = System.getProperty("os.name").orEmpty()
        if (os.startsWith("Windows", ignoreCase = true)) {
            env("APPDATA")?.let { return Paths.get(it, APP_DIR_NAME) }
            return Paths.get(System.getProperty("user.home"), "AppData", "Roaming", APP_DIR_NAME)
        }
        env("XDG_DATA_HOME")?.let { return Paths.get(it, APP_DIR_NAME) }
        return Paths.get(System.getProperty("user.home"), ".local", "share", APP_DIR_NAME)
    }

    fun prefsFile(): Path = appDataDir().resolve("prefs.json")
    fun historyFile(): Path = appDataDir().resolve("history.json")
    fun clipsFile(): Path = appDataDir().resolve("clips.json")
    fun clipCacheDir(): Path = appDataDir().resolve("clip_cache")
    fun statsFile(): Path = appDataDir().resolve("stats.json")
    fun sessionFile(): Path = appDataDir().resolve("session.json")
    fun dictionaryFile(): Path = appDataDir().resolve("dictionary.json")
    fun slateFile(): Path = appDataDir().resolve("slate.json")
    fun slateVersionsFile(): Path = appDataDir().resolve("slate_versions.json")
    fun sonioxContextSuppressionFile(): Path = appDataDir().resolve("soniox_context_suppression.json")
    fun addressWinLedgerFile(): Path = appDataDir().resolve("address_win_ledger.json")
    fun durabilityOwnerFile(): Path = appDataDir().resolve("durability").resolve("owner.json")
    fun durabilityJournalDir(): Path = appDataDir().resolve("durability").resolve("journal")
    fun durabilityOutboxDir(): Path = appDataDir().resolve("durability").resolve("outbox")
    fun updateDir(): Path = appDataDir().resolve("updates")
    fun logFile(): Path = appDataDir().resolve("logs").resolve("sysalia.log")

    private fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }
}
