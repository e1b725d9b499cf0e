/*
 * Runs SupabaseSync against a real loopback HTTP server that records every request and answers
 * GETs from a swappable function, so each test checks both the wire request and the parsed result.
 * The recorded list and the answer lambda are the only shared state; JUnit builds a fresh
 * instance, and so a fresh server on a free port, for each test, and stop() shuts it afterwards.
 */
package com.telrivio.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SupabaseSyncTest {
    private class Seen(val method: String, val path: String, val query: String, val auth: String?, val body: String)

    /**
     * Written from the server's handler thread and read from the test thread, hence a concurrent
     * list.
     */
    private val seen = CopyOnWriteArrayList<Seen>()
    private var answer: (path: String, query: String) -> String = { _, _ -> "[]" }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val query = ex.requestURI.rawQuery ?: ""
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            seen += Seen(ex.requestMethod, ex.requestURI.path, query, ex.requestHeaders.getFirst("Authorization"), body)
            val out = (if (ex.requestMethod == "GET") answer(ex.requestURI.path, query) else "").toByteArray()
            // A length of -1 tells HttpServer there is no response body, so the exchange is closed
            // by hand instead of through the body stream.
            ex.sendResponseHeaders(if (ex.requestMethod == "GET") 200 else 201, if (out.isEmpty()) -1 else out.size.toLong())
            if (out.isNotEmpty()) ex.responseBody.use { it.write(out) } else ex.close()
        }
        start()
    }
    private val sync = SupabaseSync(
        SupabaseConfig("http://127.0.0.1:${server.address.port}", "anon"),
        object : TokenProvider { override suspend fun accessToken() = "tok" },
        OkHttpClient(),
    )

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun historyDeltaSendsWatermarkAndSplitsTombstones() = runBlocking {
        answer = { _, _ ->
            """[{"id":"h1","raw":"helo","cleaned":"Hello.","used_llm":true,"created_at":"2024-01-01T00:00:01.500Z",
               "modified_at":"2024-01-01T00:00:02Z","app_name":"Notes","duration":1.25,"prompt_terms":["Sysalia"],
               "updated_at":"2024-03-01T10:00:00+00:00"},
              {"id":"h2","deleted":true,"updated_at":"2024-03-01T10:00:01.5+00:00"}]"""
        }
        // The watermark holds ':' and '+', which the test expects percent-encoded (%3A, %2B) in
        // the filter so that '+' is not read back as a space.
        val delta = sync.pullHistoryDelta("2024-02-01T00:00:00.5+00:00")

        val req = seen.single()
        assertEquals("/rest/v1/dictation_history", req.path)
        assertEquals("Bearer tok", req.auth)
        assertTrue(req.query.contains("order=updated_at.asc,id.asc&limit=500&offset=0"), req.query)
        assertTrue(req.query.endsWith("&updated_at=gt.2024-02-01T00%3A00%3A00.5%2B00%3A00"), req.query)
        val rec = delta.records.single()
        assertEquals(listOf("h1", "helo", "Hello.", "Notes"), listOf(rec.id, rec.raw, rec.cleaned, rec.appName))
        // created_at 2024-01-01T00:00:01.500Z becomes epoch seconds 1704067201.5, keeping the
        // fraction.
        assertEquals(1704067201.5, rec.createdAt)
        assertEquals(listOf("Sysalia"), rec.promptTerms)
        assertEquals(listOf("h2"), delta.deletedIds)
        // The watermark is the last row's updated_at, tombstone or not.
        assertEquals("2024-03-01T10:00:01.5+00:00", delta.watermark)
    }

    @Test
    fun dictionaryDeltaPagesUntilShortPageWithoutFilterOnFirstPull() = runBlocking {
        // A full page of 500 rows at offset 0 and a single tombstone after that, so the client
        // must ask for a second page and stop at the short one.
        answer = { _, q ->
            val offset = Regex("offset=(\\d+)").find(q)!!.groupValues[1].toInt()
            val rows = JSONArray()
            if (offset == 0) {
                for (i in 0 until 500) rows.put(JSONObject().put("entry_key", "term:w$i").put("canonical", "W$i").put("updated_at", "2024-01-01T00:00:00Z"))
            } else {
                rows.put(JSONObject().put("entry_key", "term:gone").put("deleted", true).put("updated_at", "2024-01-02T00:00:00Z"))
            }
            rows.toString()
        }
        val delta = sync.pullDictionaryDelta(null)

        // Exactly two requests, offsets 0 and 500: the one-row page is shorter than the page size,
        // which ends the paging.
        assertEquals(listOf("0", "500"), seen.map { Regex("offset=(\\d+)").find(it.query)!!.groupValues[1] })
        // With a null watermark no updated_at filter is sent, so a first pull fetches everything.
        assertTrue(seen.none { it.query.contains("updated_at=gt.") })
        assertEquals(500, delta.entries.size)
        assertEquals(EntryId("term:w7") to "W7", delta.entries[7].id to delta.entries[7].canonical)
        assertEquals(listOf("term:gone"), delta.deletedKeys)
        assertEquals("2024-01-02T00:00:00Z", delta.watermark)
    }

    @Test
    fun dictionaryPushSendsOnlyDirtyEntriesKeyedByRawId() = runBlocking {
        val entries = listOf("a", "b").map {
            SupabaseSync.entry(JSONObject().put("entry_key", "term:$it").put("canonical", it.uppercase()))!!
        }
        // The empty map means no fingerprints are known yet, so both entries go out in one upsert
        // request keyed on user_id and entry_key.
        val prints = sync.pushDictionaryDelta(UserDictionary(entries), emptyMap())
        val rows = JSONArray(seen.single().body)
        assertEquals(setOf("term:a", "term:b"), (0 until rows.length()).map { rows.getJSONObject(it).getString("entry_key") }.toSet())
        assertTrue(seen.single().query.contains("on_conflict=user_id,entry_key"))

        // Unchanged entries are skipped on the next push.
        seen.clear()
        // Passing back the returned fingerprints marks both entries unchanged: the same map comes
        // back and no request is sent.
        assertEquals(prints, sync.pushDictionaryDelta(UserDictionary(entries), prints))
        assertTrue(seen.isEmpty())
    }
}
