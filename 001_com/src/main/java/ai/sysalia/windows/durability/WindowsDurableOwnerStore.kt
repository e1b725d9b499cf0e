package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeOwner
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONObject

internal class WindowsDurableOwnerStore(private val file: Path) {
    private data class State(
        val activeUserId: String? = null,
        val activeGeneration: Long = -1L,
        val lastGeneration: Long = -1L,
    )

    private val lock = Any()
    private var state = load()

    fun bind(userId: String): DurableTakeOwner = synchronized(lock) {
        require(userId.isNotBlank())
        /**
         * Rebinding the already active user returns its generation without writing the file.
         */
        if (state.activeUserId == userId && state.activeGeneration >= 0L) {
            return DurableTakeOwner(userId, state.activeGeneration)
        }
        /**
         * New generations grow past lastGeneration, which clear keeps; addExact throws rather than
         * wrap.
         */
        val next = Math.addExact(state.lastGeneration, 1L)
        state = State(userId, next, next)
        persist(state)
        DurableTakeOwner(userId, next)
    }

    fun current(userId: String): DurableTakeOwner? = synchronized(lock) {
        if (state.activeUserId == userId && state.activeGeneration >= 0L) {
            DurableTakeOwner(userId, state.activeGeneration)
        } else {
            null
        }
    }

    fun clear(userId: String) = synchronized(lock) {
        if (state.activeUserId == userId) {
            state = state.copy(activeUserId = null, activeGeneration = -1L)
            persist(state)
        }
    }

    private fun load(): State {
        if (!Files.isRegularFile(file)) return State()
        return runCatching {
            val json = JSONObject(Files.readString(file))
            val user = json.optString("activeUserId", "").takeIf { it.isNotBlank() }
            val active = json.optLong("activeGeneration", -1L)
            val last = json.optLong("lastGeneration", -1L)
            require(last >= -1L)
            // An active user must pair with a non-negative generation; any inconsistent or
            // unreadable file loads as an empty State().
            require((user == null) == (active < 0L))
            // Keeps lastGeneration at least the active one, so the next bind exceeds it.
            State(user, active, last.coerceAtLeast(active))
        }.getOrDefault(State())
    }

    private fun persist(value: State) {
        file.parent?.let(Files::createDirectories)
        val json = JSONObject()
            .put("activeUserId", value.activeUserId ?: JSONObject.NULL)
            .put("activeGeneration", value.activeGeneration)
            .put("lastGeneration", value.lastGeneration)
        // The JSON is written to a sibling temp file, then moved over the target, atomically where
        // supported.
        val temp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(temp, json.toString())
        try {
            Files.move(
                temp,
                file,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: Throwable) {
            // Falls back to a plain replace where an atomic move is not possible.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
