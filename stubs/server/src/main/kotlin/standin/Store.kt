/*
 * STAND-IN for the Sysalia backend (not the real service): the data store behind the local stand-in
 * server. Users, sessions, PostgREST tables, takes and durable transcribe operations live in memory
 * and are written to <data>/db.json after every change; clip objects are files under
 * <data>/objects. This file also holds the small PostgREST query engine (select, filters, order,
 * limit/offset, upserts) that the /rest/v1 routes use.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID

class HttpFail(val status: Int, val body: JSONObject) : Exception(body.toString())

fun pgError(status: Int, code: String, message: String) =
    HttpFail(status, JSONObject().put("code", code).put("message", message).put("details", JSONObject.NULL).put("hint", JSONObject.NULL))

/** One table: its conflict key (besides user_id unless keyedWithoutUser) and whether clients may write it. */
class TableSpec(val key: List<String>, val clientWritable: Boolean = true, val generatedId: Boolean = false)

val TABLES: Map<String, TableSpec> = mapOf(
    "dictionary_entries" to TableSpec(listOf("entry_key")),
    "slate_notes" to TableSpec(listOf("id")),
    "slate_collections" to TableSpec(listOf("id")),
    "slate_note_meta" to TableSpec(listOf("note_id")),
    "dictation_history" to TableSpec(listOf("id"), generatedId = true),
    "dictation_clips" to TableSpec(listOf("id")),
    "user_facts" to TableSpec(listOf("id"), generatedId = true),
    "user_transforms" to TableSpec(listOf("id"), generatedId = true),
    "user_profile" to TableSpec(emptyList()),
    "user_settings" to TableSpec(emptyList()),
    "user_dictation_language" to TableSpec(emptyList()),
    // Written only by the server (RLS select-only in the real backend).
    "subscriptions" to TableSpec(emptyList(), clientWritable = false),
    "apple_subscriptions" to TableSpec(listOf("id"), clientWritable = false),
    "referral_bonus" to TableSpec(emptyList(), clientWritable = false),
    "usage_weekly" to TableSpec(listOf("week_start"), clientWritable = false),
    "usage_daily" to TableSpec(listOf("day"), clientWritable = false),
    "user_insights" to TableSpec(emptyList(), clientWritable = false),
    "user_vocabulary" to TableSpec(listOf("word", "kind"), clientWritable = false),
    "user_vocab_progress" to TableSpec(emptyList(), clientWritable = false),
    "dictionary_fix_suggestions" to TableSpec(listOf("id"), clientWritable = false),
)

const val TRANSFORM_CAP = 8

object Clock {
    private var lastMicros = 0L
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC)

    /** Strictly increasing server timestamps, so `updated_at=gt.<watermark>` never skips a later write. */
    @Synchronized fun stamp(): String {
        val now = Instant.now()
        var micros = now.epochSecond * 1_000_000 + now.nano / 1000
        if (micros <= lastMicros) micros = lastMicros + 1
        lastMicros = micros
        return fmt.format(Instant.ofEpochSecond(micros / 1_000_000, (micros % 1_000_000) * 1000))
    }

    fun iso(instant: Instant = Instant.now()): String = DateTimeFormatter.ISO_INSTANT.format(instant)
    fun mondayOf(day: LocalDate): LocalDate = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    fun currentWeekStart(): LocalDate = mondayOf(LocalDate.now(ZoneOffset.UTC))
}

fun parseInstant(s: String): Instant? =
    runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(s) }.getOrNull()
        // A '+' in an unencoded query arrives as a space.
        ?: runCatching { OffsetDateTime.parse(s.replace(' ', '+')).toInstant() }.getOrNull()

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

fun sha256Hex(text: String) = sha256Hex(text.toByteArray(Charsets.UTF_8))

class Store(val dataDir: Path) {
    private val file = dataDir.resolve("db.json")
    val objectsDir: Path = dataDir.resolve("objects")
    private val root: JSONObject
    var changeListener: ((userId: String, table: String, type: String, row: JSONObject) -> Unit)? = null

    init {
        Files.createDirectories(objectsDir)
        root = if (Files.exists(file)) JSONObject(Files.readString(file)) else JSONObject()
        for (k in listOf("users", "refresh", "codes", "tables", "takes", "operations", "transcripts")) {
            if (!root.has(k)) root.put(k, JSONObject())
        }
        if (!root.has("secret")) {
            val b = ByteArray(32).also { SecureRandom().nextBytes(it) }
            root.put("secret", Base64.getEncoder().encodeToString(b))
        }
        save()
    }

    val secret: ByteArray get() = Base64.getDecoder().decode(root.getString("secret"))
    val users: JSONObject get() = root.getJSONObject("users")          // email -> user
    val refresh: JSONObject get() = root.getJSONObject("refresh")      // refresh token -> {user_id}
    val codes: JSONObject get() = root.getJSONObject("codes")          // email -> {code, expires}
    val takes: JSONObject get() = root.getJSONObject("takes")          // take id -> take
    val operations: JSONObject get() = root.getJSONObject("operations") // take id -> {kind -> op}
    val transcripts: JSONObject get() = root.getJSONObject("transcripts") // sha256(text) -> {user_id, text}

    @Synchronized fun save() {
        val tmp = dataDir.resolve("db.json.tmp")
        Files.writeString(tmp, root.toString(1))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Synchronized fun rows(table: String): JSONArray {
        val tables = root.getJSONObject("tables")
        if (!tables.has(table)) tables.put(table, JSONArray())
        return tables.getJSONArray(table)
    }

    @Synchronized fun userRows(table: String, userId: String): List<JSONObject> {
        val arr = rows(table)
        return (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optString("user_id") == userId }
    }

    @Synchronized fun userById(id: String): JSONObject? =
        users.keySet().map { users.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

    fun rememberTranscript(userId: String, text: String) {
        if (text.isBlank()) return
        transcripts.put(sha256Hex(text), JSONObject().put("user_id", userId).put("text", text).put("at", Clock.iso()))
    }

    // ---------------------------------------------------------------- writes

    private fun matchesKey(row: JSONObject, incoming: JSONObject, userId: String, key: List<String>, keyedWithoutUser: Boolean): Boolean {
        if (!keyedWithoutUser && row.optString("user_id") != userId) return false
        return key.all { k -> incoming.has(k) && valueEquals(row.opt(k), incoming.opt(k)) }
    }

    private fun valueEquals(a: Any?, b: Any?) = when {
        a == null || b == null -> false
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        else -> a.toString() == b.toString()
    }

    /**
     * Inserts or (with merge) upserts rows for a user. onConflict names the conflict columns;
     * "user_id" among them (or none given) means rows are keyed per user.
     */
    @Synchronized fun upsert(table: String, userId: String, incoming: List<JSONObject>, merge: Boolean, onConflict: List<String>?): List<JSONObject> {
        val spec = TABLES[table] ?: throw pgError(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        if (!spec.clientWritable) throw pgError(403, "42501", "permission denied for table $table")
        val key = onConflict?.filter { it != "user_id" } ?: spec.key
        val keyedWithoutUser = onConflict != null && "user_id" !in onConflict && key.isNotEmpty()
        if (table == "user_transforms") {
            val now = userRows(table, userId).size
            val added = incoming.count { r -> !r.has("id") || userRows(table, userId).none { it.optString("id") == r.optString("id") } }
            if (now + added > TRANSFORM_CAP) throw pgError(400, "P0001", "transform cap reached ($TRANSFORM_CAP)")
        }
        val arr = rows(table)
        val written = mutableListOf<JSONObject>()
        val events = mutableListOf<Pair<String, JSONObject>>()
        for (src in incoming) {
            val row = JSONObject(src.toString())
            row.remove("user_id"); row.remove("updated_at")
            if (spec.generatedId && !row.has("id")) row.put("id", UUID.randomUUID().toString())
            row.put("user_id", userId)
            val existing = (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { matchesKey(it, row, userId, key, keyedWithoutUser) }
            if (existing != null && existing.optString("user_id") != userId) {
                throw pgError(403, "42501", "new row violates row-level security policy for table \"$table\"")
            }
            if (existing != null) {
                if (!merge) throw pgError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
                for (k in row.keySet()) existing.put(k, row.get(k))
                existing.put("updated_at", Clock.stamp())
                written += existing
                events += "UPDATE" to existing
            } else {
                if (!row.has("created_at") && table in setOf("user_facts", "user_transforms", "dictation_history")) row.put("created_at", Clock.iso())
                if (!row.has("deleted") && table in setOf("dictionary_entries", "slate_notes", "slate_collections", "dictation_history", "dictation_clips")) row.put("deleted", false)
                row.put("updated_at", Clock.stamp())
                arr.put(row)
                written += row
                events += "INSERT" to row
            }
        }
        save()
        if (table == "dictation_history") noteAdoptions(userId, written)
        events.forEach { (type, row) -> changeListener?.invoke(userId, table, type, row) }
        return written
    }

    @Synchronized fun patch(table: String, userId: String, filters: List<Filter>, body: JSONObject): List<JSONObject> {
        val spec = TABLES[table] ?: throw pgError(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        if (!spec.clientWritable) throw pgError(403, "42501", "permission denied for table $table")
        val hit = userRows(table, userId).filter { row -> filters.all { it.matches(row) } }
        for (row in hit) {
            for (k in body.keySet()) if (k != "user_id" && k != "updated_at") row.put(k, body.get(k))
            row.put("updated_at", Clock.stamp())
        }
        save()
        hit.forEach { changeListener?.invoke(userId, table, "UPDATE", it) }
        return hit
    }

    @Synchronized fun delete(table: String, userId: String, filters: List<Filter>): List<JSONObject> {
        val spec = TABLES[table] ?: throw pgError(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        if (!spec.clientWritable) throw pgError(403, "42501", "permission denied for table $table")
        val arr = rows(table)
        val removed = mutableListOf<JSONObject>()
        for (i in arr.length() - 1 downTo 0) {
            val row = arr.getJSONObject(i)
            if (row.optString("user_id") == userId && filters.all { it.matches(row) }) { removed += row; arr.remove(i) }
        }
        save()
        removed.forEach { changeListener?.invoke(userId, table, "DELETE", it) }
        return removed
    }

    /** Server-side write to any table (usage, insights, vocabulary...), keyed per user. */
    @Synchronized fun serverUpsert(table: String, userId: String, key: Map<String, Any?>, update: (JSONObject) -> Unit): JSONObject {
        val row = userRows(table, userId).firstOrNull { r -> key.all { (k, v) -> valueEquals(r.opt(k), v) } }
            ?: JSONObject().put("user_id", userId).also { r -> key.forEach { (k, v) -> r.put(k, v) }; rows(table).put(r) }
        update(row)
        row.put("updated_at", Clock.stamp())
        save()
        return row
    }

    @Synchronized fun deleteUser(userId: String) {
        val tables = root.getJSONObject("tables")
        for (t in tables.keySet()) {
            val arr = tables.getJSONArray(t)
            for (i in arr.length() - 1 downTo 0) if (arr.getJSONObject(i).optString("user_id") == userId) arr.remove(i)
        }
        users.keySet().filter { users.getJSONObject(it).getString("id") == userId }.forEach { users.remove(it) }
        refresh.keySet().filter { refresh.getJSONObject(it).getString("user_id") == userId }.forEach { refresh.remove(it) }
        takes.keySet().filter { takes.getJSONObject(it).optString("user_id") == userId }.forEach { takes.remove(it); operations.remove(it) }
        transcripts.keySet().filter { transcripts.getJSONObject(it).optString("user_id") == userId }.forEach { transcripts.remove(it) }
        save()
        val dir = objectsDir.resolve("clips").resolve(userId)
        if (Files.exists(dir)) Files.walk(dir).sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
    }

    /** A committed vocabulary word that shows up in a later dictation counts as adopted. */
    private fun noteAdoptions(userId: String, history: List<JSONObject>) {
        val texts = history.filter { !it.optBoolean("deleted") }.map { it.optString("cleaned").lowercase() }
        if (texts.isEmpty()) return
        for (v in userRows("user_vocabulary", userId)) {
            if (v.optString("kind") != "word" || v.optString("status") == "dismissed") continue
            val w = v.optString("word").lowercase()
            if (texts.any { Regex("\\b${Regex.escape(w)}\\b").containsMatchIn(it) }) {
                if (v.optString("status") == "committed") { v.put("status", "adopted"); v.put("adopted_at", Clock.iso()) }
                v.put("last_seen_at", Clock.iso())
                v.put("updated_at", Clock.stamp())
            }
        }
        save()
    }

    // ---------------------------------------------------------------- usage and billing

    /** Counts transcribed words against today's row and this UTC week's row. */
    @Synchronized fun addUsage(userId: String, words: Int, seconds: Double, localDay: String?) {
        val day = localDay?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: LocalDate.now(ZoneOffset.UTC).toString()
        serverUpsert("usage_daily", userId, mapOf("day" to day)) {
            it.put("words", it.optInt("words") + words)
            it.put("requests", it.optInt("requests") + 1)
            it.put("seconds", it.optDouble("seconds", 0.0).let { s -> if (s.isNaN()) 0.0 else s } + seconds)
        }
        serverUpsert("usage_weekly", userId, mapOf("week_start" to Clock.currentWeekStart().toString())) {
            it.put("words", it.optInt("words") + words)
        }
        refreshReferralBonusOfReferrer(userId)
    }

    fun weeklyWords(userId: String): Int =
        userRows("usage_weekly", userId).firstOrNull { it.optString("week_start") == Clock.currentWeekStart().toString() }?.optInt("words") ?: 0

    /** Free plan: 2000 words a week plus referral bonus; no subscription row means unpaid. */
    fun weeklyLimit(userId: String): Int {
        val paid = userRows("subscriptions", userId).any { it.optString("status") in setOf("active", "trialing") }
        if (paid) return Int.MAX_VALUE
        val bonus = userRows("referral_bonus", userId).firstOrNull()?.optInt("bonus_words") ?: 0
        return 2000 + bonus.coerceIn(0, 20000)
    }

    fun referralCode(userId: String): String {
        val user = userById(userId) ?: return ""
        if (!user.has("referral_code")) {
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val h = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
            user.put("referral_code", (0 until 8).map { alphabet[(h[it].toInt() and 0xFF) % alphabet.length] }.joinToString(""))
            save()
        }
        return user.getString("referral_code")
    }

    /** A referred user qualifies once they have dictated 100 words; each qualified referral (up to 5) gives 1000 bonus words. */
    @Synchronized fun refreshReferralBonusOfReferrer(userId: String) {
        val referrer = userById(userId)?.optString("referred_by")?.takeIf { it.isNotEmpty() } ?: return
        recomputeReferral(referrer)
    }

    @Synchronized fun recomputeReferral(referrerId: String): JSONObject {
        val referred = users.keySet().map { users.getJSONObject(it) }.filter { it.optString("referred_by") == referrerId }
        val qualified = referred.count { u -> userRows("usage_daily", u.getString("id")).sumOf { it.optInt("words") } >= 100 }
        val cap = 5
        val bonus = minOf(qualified, cap) * 1000
        serverUpsert("referral_bonus", referrerId, emptyMap()) { it.put("bonus_words", bonus) }
        return JSONObject()
            .put("code", referralCode(referrerId))
            .put("qualified_count", qualified)
            .put("pending_count", referred.size - qualified)
            .put("cap", cap)
            .put("bonus_words", bonus)
            .put("pro_months_earned", 0)
            .put("complimentary_until", JSONObject.NULL)
    }
}

// -------------------------------------------------------------------- PostgREST query engine

class Filter(val column: String, val op: String, val value: String, val negate: Boolean = false) {
    fun matches(row: JSONObject): Boolean {
        val r = test(row)
        return if (negate) !r else r
    }

    private fun test(row: JSONObject): Boolean {
        val v = if (row.has(column) && !row.isNull(column)) row.get(column) else null
        if (op == "is") return when (value.lowercase()) {
            "null" -> v == null
            "true" -> v == true
            "false" -> v == false
            else -> false
        }
        // A column a row lacks counts as null here, so a filter on a column name that no row has
        // matches nothing, whereas PostgREST rejects an unknown column with an error.
        if (v == null) return false
        // Only these operators are known; others that PostgREST accepts, such as cs, ov or fts,
        // give a 400 here, but only when the row has a non-null value, since a null one already
        // gave false above.
        return when (op) {
            "eq" -> compare(v, value) == 0
            "neq" -> compare(v, value) != 0
            "gt" -> compare(v, value) > 0
            "gte" -> compare(v, value) >= 0
            "lt" -> compare(v, value) < 0
            "lte" -> compare(v, value) <= 0
            "in" -> value.removePrefix("(").removeSuffix(")").split(',').map { it.trim().trim('"') }.any { compare(v, it) == 0 }
            "like", "ilike" -> {
                // Only * and % become wildcards here; an underscore matches itself, while
                // PostgreSQL LIKE treats it as any single character.
                val rx = Regex(Regex.escape(value).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"),
                    if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet())
                rx.matches(v.toString())
            }
            else -> throw pgError(400, "PGRST100", "unknown operator $op")
        }
    }

    companion object {
        fun parse(column: String, raw: String): Filter {
            var expr = raw
            var negate = false
            if (expr.startsWith("not.")) { negate = true; expr = expr.removePrefix("not.") }
            val dot = expr.indexOf('.')
            if (dot < 0) throw pgError(400, "PGRST100", "failed to parse filter ($column=$raw)")
            return Filter(column, expr.substring(0, dot), expr.substring(dot + 1), negate)
        }
    }
}

/** Compares a stored value with a query literal (or another stored value). */
fun compare(a: Any?, b: Any?): Int {
    if (a == null && b == null) return 0
    if (a == null) return 1
    if (b == null) return -1
    // A boolean or numeric value compared with a literal that does not parse as that type falls
    // back to string comparison here, where PostgreSQL would reject the literal as invalid input.
    if (a is Boolean) return a.compareTo(b.toString().toBooleanStrictOrNull() ?: return a.toString().compareTo(b.toString()))
    if (a is Number) {
        val bd = (b as? Number)?.toDouble() ?: b.toString().toDoubleOrNull()
        if (bd != null) return a.toDouble().compareTo(bd)
    }
    val sa = a.toString(); val sb = b.toString()
    if (sa.length >= 10 && sb.length >= 10 && sa[4] == '-' && sb[4] == '-') {
        val ia = parseInstant(sa); val ib = parseInstant(sb)
        if (ia != null && ib != null) return ia.compareTo(ib)
    }
    return sa.compareTo(sb)
}

private val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

/**
 * PostgREST's logical or= and and= parameters are not recognized: they become filters on a column
 * named or or and, which no row has, so the query returns no rows.
 */
fun filtersOf(params: List<Pair<String, String>>): List<Filter> =
    params.filter { it.first !in RESERVED }.map { Filter.parse(it.first, it.second) }

fun selectRows(store: Store, table: String, userId: String, params: List<Pair<String, String>>): JSONArray {
    if (table !in TABLES) throw pgError(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
    val q = params.toMap()
    val filters = filtersOf(params)
    var rows = synchronized(store) { store.userRows(table, userId).map { JSONObject(it.toString()) } }
        .filter { row -> filters.all { it.matches(row) } }
    q["order"]?.let { order ->
        val terms = order.split(',').map { t ->
            val parts = t.split('.')
            // A second part of nullsfirst or nullslast is read as a direction, giving ascending
            // with the default nulls placement, unlike PostgREST, which accepts
            // order=col.nullsfirst.
            Triple(parts[0], parts.getOrNull(1) != "desc", parts.getOrNull(2))
        }
        rows = rows.sortedWith { x, y ->
            for ((col, asc, nulls) in terms) {
                val a = x.opt(col).takeUnless { it == JSONObject.NULL }
                val b = y.opt(col).takeUnless { it == JSONObject.NULL }
                val c = when {
                    a == null && b == null -> 0
                    // PostgreSQL: NULLS LAST for asc, NULLS FIRST for desc, unless told.
                    a == null -> if ((nulls ?: if (asc) "nullslast" else "nullsfirst") == "nullslast") 1 else -1
                    b == null -> if ((nulls ?: if (asc) "nullslast" else "nullsfirst") == "nullslast") -1 else 1
                    else -> compare(a, b).let { if (asc) it else -it }
                }
                if (c != 0) return@sortedWith c
            }
            0
        }
    }
    val offset = q["offset"]?.toIntOrNull() ?: 0
    val limit = q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
    rows = rows.drop(offset).take(limit)
    val select = q["select"] ?: "*"
    val out = JSONArray()
    for (row in rows) out.put(project(row, select))
    return out
}

private fun project(row: JSONObject, select: String): JSONObject {
    if (select.trim() == "*") return row
    val o = JSONObject()
    for (raw in select.split(',')) {
        val item = raw.trim()
        if (item.isEmpty()) continue
        if (item == "*") { row.keySet().forEach { o.put(it, row.get(it)) }; continue }
        // alias:column::cast
        val m = Regex("^(?:([A-Za-z0-9_]+):(?!:))?([A-Za-z0-9_]+)(?:::([A-Za-z0-9_ ]+))?$").matchEntire(item)
            ?: throw pgError(400, "PGRST100", "failed to parse select parameter ($item)")
        val alias = m.groupValues[1].ifEmpty { null }
        val column = m.groupValues[2]
        val cast = m.groupValues[3]
        // A selected column the row lacks comes back as null here, whereas PostgREST rejects an
        // unknown column; resource embedding and JSON paths fail the pattern above and give a 400.
        var v: Any? = if (row.has(column)) row.get(column) else JSONObject.NULL
        // Only the float and text casts change the value; any other cast, such as int4, passes the
        // value through unchanged, while PostgREST applies the PostgreSQL cast.
        if (cast in setOf("float8", "float4", "numeric", "double precision") && v is Number) v = v.toDouble()
        if (cast == "text" && v != JSONObject.NULL) v = v.toString()
        o.put(alias ?: column, v)
    }
    return o
}
