package ai.sysalia.windows.data

import com.telrivio.core.UsageDay
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cached per-day usage (words, requests, seconds) of the signed-in account, as the server's
 * `usage_daily` reports it. Each pull replaces the cache; it is kept in [file] as a JSON array
 * so the dashboard has figures before the first pull, and dropped on sign-out.
 */
class StatsStore(private val file: Path) {
    private val lock = Any()

    private val _days = MutableStateFlow(load())
    val days: StateFlow<List<UsageDay>> = _days.asStateFlow()

    /** Replace the cache with the server's days. */
    fun overwriteFromServer(days: List<UsageDay>) {
        synchronized(lock) {
            _days.value = days.toList()
            save(_days.value)
        }
    }

    /** Same as [overwriteFromServer]. */
    fun applyServer(days: List<UsageDay>) = overwriteFromServer(days)

    /** Forget the cached days (sign-out). */
    fun clear() {
        synchronized(lock) {
            _days.value = emptyList()
            runCatching { Files.deleteIfExists(file) }
        }
    }

    fun totalWords(): Long = _days.value.sumOf { it.words.toLong() }

    fun totalSeconds(): Double = _days.value.sumOf { it.seconds }

    /** Words per local epoch day, the numbering [StatsMath.heatmapCells] and [StatsMath.streak] use. */
    fun dailyWords(): Map<Long, Int> {
        val out = HashMap<Long, Int>()
        for (d in _days.value) {
            val day = epochDay(d.day) ?: continue
            out[day] = (out[day] ?: 0) + d.words
        }
        return out
    }

    private fun epochDay(day: String): Long? =
        runCatching { LocalDate.parse(day.take(10)).toEpochDay() }.getOrNull()

    private fun load(): List<UsageDay> {
        if (!Files.exists(file)) return emptyList()
        return runCatching {
            val arr = JSONArray(Files.readString(file))
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val day = o.opt("day") as? String ?: return@mapNotNull null
                UsageDay(day, o.optInt("words", 0), o.optInt("requests", 0), o.optDouble("seconds", 0.0))
            }
        }.getOrDefault(emptyList())
    }

    private fun save(days: List<UsageDay>) {
        val json = JSONArray()
        days.forEach {
            json.put(
                JSONObject()
                    .put("day", it.day)
                    .put("words", it.words)
                    .put("requests", it.requests)
                    .put("seconds", it.seconds),
            )
        }
        runCatching {
            file.parent?.let { Files.createDirectories(it) }
            val temp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(temp, json.toString())
            runCatching {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
