package ai.sysalia.windows.sync

import com.telrivio.core.SlateChecklist
import com.telrivio.core.SlateCollectionRecord
import com.telrivio.core.SlateCommandRouter
import com.telrivio.core.SlateDictationAction
import com.telrivio.core.SlateHygiene
import com.telrivio.core.SlateMerge
import com.telrivio.core.SlateNoteMeta
import com.telrivio.core.SlateNoteRecord
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

// The local Slate notes document plus its org overlay (collections and per-note
// meta, kept in the sibling slate_org.json). Notes also carry durable receipts for
// recovered dictation takes so a replayed take lands only once. Pinning is local
// overlay state: syncRecords() strips it from the records handed to sync.
class SlateStore(
    private val file: Path,
    private val orgFile: Path = file.resolveSibling("slate_org.json"),
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    private val lock = Any()
    // Must stay above the fields that read `loaded`, since properties initialise in declaration
    // order.
    private val loaded = load()

    private val _notes = MutableStateFlow(SlateMerge.normalized(loaded.notes))
    private val recoveredTakeReceipts = LinkedHashMap(loaded.recoveredTakeReceipts)
    val notes = _notes.asStateFlow()

    // Synchronized because discardIfUntouchedBlank touches it without holding `lock`.
    private val sessionCreatedNoteIds = Collections.synchronizedSet(LinkedHashSet<String>())
    private var didSweepBlanks = false

    private val _collections = MutableStateFlow<List<SlateCollectionRecord>>(emptyList())
    val collections = _collections.asStateFlow()
    private val _meta = MutableStateFlow<Map<String, SlateNoteMeta>>(emptyMap())
    val metaFlow = _meta.asStateFlow()
    private val currentMeta: Map<String, SlateNoteMeta> get() = _meta.value

    var onOrgMutate: (() -> Unit)? = null
    var onCollectionDelete: ((String) -> Unit)? = null
    @Volatile
    var insertAtCursor: ((String, String) -> Boolean)? = null
        private set
    fun registerInsertAtCursor(closure: (String, String) -> Boolean) { insertAtCursor = closure }
    fun unregisterInsertAtCursor(closure: (String, String) -> Boolean) {
        // Identity check, so an earlier closure's unregister can't clear a newer registration.
        if (insertAtCursor === closure) insertAtCursor = null
    }

    // Note id -> collection id the note is filed into once it gets real content.
    // Consumed on the first meaningful mutation, dropped on delete or an explicit move.
    private val pendingFileInto = ConcurrentHashMap<String, String>()

    init { loadOrg() } // after both fields are initialised (currentMeta reads _meta)

    data class MergeResult(val merged: List<SlateNoteRecord>, val persisted: Boolean)
    data class NewOrReuse(val id: String, val reused: Boolean)

    fun snapshot(): List<SlateNoteRecord> = _notes.value
    fun note(id: String): SlateNoteRecord? = _notes.value.firstOrNull { it.id == id.lowercase() }

    // Local create minting a fresh lowercase UUID.
    fun create(text: String = "", title: String = "", origin: String = "manual"): String =
        synchronized(lock) {
            createWithStableId(UUID.randomUUID().toString().lowercase(), text, title, origin)
        }

    // Creates a note under a caller-supplied id; an id that already exists is
    // returned as-is, never duplicated.
    fun createWithStableId(
        id: String, text: String = "", title: String = "", origin: String = "dictated",
    ): String = synchronized(lock) {
        val idk = id.lowercase()
        require(idk.isNotBlank())
        if (_notes.value.any { it.id == idk }) return@synchronized idk  // idempotent replay
        val ts = now()
        val created = SlateNoteRecord(idk, title, text, origin, false, ts, ts, "manual")
        commit(listOf(created) + _notes.value)
        sessionCreatedNoteIds.add(created.id)
        created.id
    }

    // Reuses the newest discardable blank or creates one. When `fileInto` names a
    // live collection, the note is filed into it on its first non-blank mutation;
    // otherwise any earlier pending target for that note is dropped.
    fun newOrReuseBlank(fileInto: String? = null): NewOrReuse {
        val result = synchronized(lock) {
            // The newest blank by modifiedAt is reused and re-enters the session set, so it can be
            // discarded again later. create() re-enters `lock`, which JVM monitors allow.
            _notes.value.filter(::isDiscardableBlank).maxByOrNull { it.modifiedAt }
                ?.let { NewOrReuse(it.id, reused = true) }
                ?.also { sessionCreatedNoteIds.add(it.id) }
                ?: NewOrReuse(create(), reused = false)
        }
        // Checked against collections that exist now; an unknown or null target clears any earlier
        // pending entry.
        val target = fileInto?.lowercase()?.takeIf { id -> _collections.value.any { it.id == id } }
        if (target != null) pendingFileInto[result.id] = target
        else pendingFileInto.remove(result.id)
        return result
    }

    // Files the note into its pending collection once it has a title or text,
    // unless it already sits in a live collection.
    private fun consumePendingFileInto(id: String) {
        val k = id.lowercase()
        if (!pendingFileInto.containsKey(k)) return
        val note = note(k) ?: return
        // A still-blank note keeps its pending target, so a later mutation can file it.
        if (note.title.isBlank() && note.text.isBlank()) return
        // remove() returning null means another caller already took the target.
        val target = pendingFileInto.remove(k) ?: return
        if (collectionId(k) != null) return // already in a live collection
        moveToCollection(k, target)
    }

    // Delegates to SlateHygiene with the note's pin, archive and collection state.
    private fun isDiscardableBlank(note: SlateNoteRecord): Boolean =
        SlateHygiene.isDiscardableBlank(
            note.title, note.text, note.origin,
            isPinned(note.id), isArchived(note.id), collectionId(note.id) != null,
        )

    // Deletes the note only when this session created or reused it, it isn't busy,
    // and it is still a discardable blank. Returns the removed id.
    fun discardIfUntouchedBlank(id: String, busy: Boolean = false): String? {
        val k = id.lowercase()
        // The id leaves the session set even when a later check refuses, so each create or reuse
        // gets one discard attempt.
        if (!sessionCreatedNoteIds.remove(k)) return null
        if (busy) return null
        return synchronized(lock) {
            val note = note(k) ?: return null
            if (!isDiscardableBlank(note)) return null
            delete(k)
        }
    }

    // Once per process: deletes discardable blanks untouched for more than 24 hours
    // and returns the removed ids.
    fun sweepDiscardableBlanksOnce(): List<String> {
        // The flag is set before the scan, so a second call returns empty even if the first found
        // nothing.
        synchronized(lock) { if (didSweepBlanks) return emptyList(); didSweepBlanks = true }
        // now() is in seconds, so 86_400 is 24 hours.
        val cutoff = now() - 86_400.0
        val stale = synchronized(lock) {
            _notes.value.filter { it.modifiedAt < cutoff && isDiscardableBlank(it) }
                .map { it.id }
        }
        // Deletes run one by one outside the lock; an id already gone in the meantime yields null
        // and is left out of the result.
        return stale.mapNotNull { delete(it) }
    }

    fun updateText(id: String, text: String): Boolean =
        mutate(id) { it.copy(text = text, modifiedAt = now()) }.also { if (it) consumePendingFileInto(id) }

    fun appendDictation(id: String, text: String): Boolean {
        if (text.isBlank()) return false
        // Joined with one blank line: "a  " plus " b" gives "a\n\nb"; an empty note takes the
        // trimmed take alone.
        return mutate(id) { note ->
            val merged = if (note.text.isBlank()) text.trim()
            else note.text.trimEnd() + "\n\n" + text.trim()
            note.copy(text = merged, modifiedAt = now())
        }.also { if (it) consumePendingFileInto(id) }
    }

    // Routes a cleaned voice take to a Slate edit and returns the id it landed on so
    // the caller can move the cursor there. A failed append to `target` or to a stale
    // routed index falls back to a new dictated note; null only when a checklist
    // command finds no note at all.
    fun applyDictation(cleaned: String, target: String?): String? {
        val ordered = displayOrdered() // display-sorted so the routed index is honest
        return when (val action = SlateCommandRouter.route(cleaned, ordered.map { it.title })) {
            is SlateDictationAction.AppendToTarget ->
                if (target != null && appendDictation(target, action.text)) target
                else create(action.text, origin = "dictated")
            is SlateDictationAction.CreateNote -> create(action.text, origin = "dictated")
            is SlateDictationAction.AppendToNote ->
                ordered.getOrNull(action.index)?.id?.takeIf { appendDictation(it, action.text) }
                    ?: target?.takeIf { appendDictation(it, action.text) }
                    ?: create(action.text, origin = "dictated")
            // "make this a checklist" flips the current target in place; nothing to append.
            is SlateDictationAction.ChecklistOnTarget -> {
                // With no matching target the newest note by modifiedAt is converted instead.
                val note = target?.let(::note) ?: displayOrdered().firstOrNull()
                note?.let { updateText(it.id, SlateChecklist.makeChecklist(it.text)); it.id }
            }
        }
    }

    // Applies a recovered dictation take exactly once. A take whose receipt still
    // points at a live note returns that note; otherwise the take is routed, the
    // result is persisted together with its receipt, and only then published.
    fun applyRecoveredDictation(cleaned: String, target: String, takeId: String): String? =
        synchronized(lock) {
            val take = takeId.lowercase()
            require(isUuid(take)) { "invalid recovered Slate take id" }
            // A receipt whose note has been deleted is dropped and the take is routed again as if
            // new.
            recoveredTakeReceipts[take]?.let { receipt ->
                if (_notes.value.any { it.id == receipt }) return@synchronized receipt
                recoveredTakeReceipts.remove(take)
            }
            val targetId = target.lowercase()
            require(targetId.isNotBlank())
            val current0 = _notes.value
            val next = current0.toMutableList()
            val createdIds = ArrayList<String>(1)
            // A target id unknown here is created under that exact id with the whole cleaned take
            // and is never routed, so a replay after a lost save lands on the same note id instead
            // of minting another.
            val id = (if (current0.any { it.id == targetId }) {
                val displayOrdered = current0.sortedByDescending { it.modifiedAt }
                when (
                    val action =
                        SlateCommandRouter.route(cleaned, displayOrdered.map { it.title })
                ) {
                    is SlateDictationAction.AppendToTarget ->
                        if (appendInto(next, targetId, action.text)) targetId
                        else createGenerated(next, createdIds, action.text)
                    is SlateDictationAction.CreateNote ->
                        createGenerated(next, createdIds, action.text)
                    is SlateDictationAction.AppendToNote ->
                        displayOrdered.getOrNull(action.index)
                            ?.id
                            ?.takeIf { appendInto(next, it, action.text) }
                            ?: if (appendInto(next, targetId, action.text)) targetId
                            else createGenerated(next, createdIds, action.text)
                    // Falls back to the newest note like applyDictation. The note always comes
                    // from current0, so its index in `next` is found.
                    SlateDictationAction.ChecklistOnTarget -> {
                        val note = current0.firstOrNull { it.id == targetId }
                            ?: displayOrdered.firstOrNull()
                        note?.let {
                            val index = next.indexOfFirst { row -> row.id == it.id }
                            if (index >= 0) {
                                val row = next[index]
                                next[index] = row.copy(
                                    text = SlateChecklist.makeChecklist(row.text),
                                    modifiedAt = now(),
                                )
                            }
                            it.id
                        }
                    }
                }
            } else {
                createRecord(next, createdIds, targetId, cleaned.trim())
            }) ?: return@synchronized null

            val normalized = SlateMerge.normalized(next)
            // Receipts are staged in a copy and the notes in `next`, so a failed save throws from
            // check() with memory, receipts and the published notes all unchanged, and the take
            // can be retried.
            val nextReceipts = LinkedHashMap(recoveredTakeReceipts)
            nextReceipts[take] = id
            check(save(normalized, nextReceipts)) { "recovered Slate delivery did not persist" }
            recoveredTakeReceipts.clear()
            recoveredTakeReceipts.putAll(nextReceipts)
            _notes.value = normalized
            // Created ids join the session set only after the save, so discardIfUntouchedBlank
            // can't delete a note that was never persisted.
            sessionCreatedNoteIds.addAll(createdIds)
            id
        }

    private fun displayOrdered(): List<SlateNoteRecord> =
        _notes.value.sortedByDescending { it.modifiedAt }

    fun rename(id: String, title: String): Boolean =
        mutate(id) { it.copy(title = title, modifiedAt = now(), titleSource = "manual") }
            .also { if (it) consumePendingFileInto(id) }

    // Auto-title: never overwrites a non-blank manual title.
    fun setTitle(id: String, title: String): Boolean = mutate(id) { note ->
        if (note.titleSource == "manual" && note.title.isNotBlank()) note
        else note.copy(title = title, modifiedAt = now(), titleSource = "auto")
    }

    // Pin state is local overlay metadata. Returns false when already in that state.
    fun setPinned(id: String, pinned: Boolean): Boolean {
        val key = id.lowercase()
        if (isPinned(id) == pinned) return false
        val m = currentMeta[key] ?: SlateNoteMeta(key)
        putMeta(key, m.copy(pinned = pinned, pinnedModifiedAt = now()))
        onOrgMutate?.invoke()
        return true
    }

    fun isPinned(id: String): Boolean = currentMeta[id.lowercase()]?.pinned ?: false

    fun isArchived(id: String): Boolean = currentMeta[id.lowercase()]?.archived ?: false

    // The note's collection id, only while that collection still exists.
    fun collectionId(id: String): String? =
        currentMeta[id.lowercase()]?.collectionId?.takeIf { raw -> _collections.value.any { it.id == raw } }

    // Archive state is local overlay metadata. Returns false when already in that state.
    fun setArchived(id: String, archived: Boolean): Boolean {
        val key = id.lowercase()
        if (isArchived(id) == archived) return false
        val m = currentMeta[key] ?: SlateNoteMeta(key)
        putMeta(key, m.copy(archived = archived, archivedModifiedAt = now()))
        onOrgMutate?.invoke()
        return true
    }

    // Moves the note into the given collection, or out of any collection with null.
    // Always drops a pending fileInto for the note; returns false when the note's
    // live collection already equals the target.
    fun moveToCollection(noteId: String, collectionId: String?): Boolean {
        val key = noteId.lowercase()
        val targetId = collectionId?.lowercase()
        // Removed before the comparison, so even a no-op move cancels a pending file-into.
        pendingFileInto.remove(key)
        // This compares the live collection only, so a stored id of a deleted collection reads as
        // null and moving that note to null returns false without touching meta.
        if (collectionId(noteId) == targetId) return false
        val m = currentMeta[key] ?: SlateNoteMeta(key)
        putMeta(key, m.copy(collectionId = targetId, collectionModifiedAt = now()))
        onOrgMutate?.invoke()
        return true
    }

    // Mints a fresh lowercase UUID, appends the collection and persists the overlay.
    fun createCollection(name: String): String {
        val id = UUID.randomUUID().toString().lowercase()
        synchronized(lock) {
            _collections.value = _collections.value + SlateCollectionRecord(id, name, now())
            saveOrg()
        }
        // Callbacks run outside `lock`, so a handler may call back into the store.
        onOrgMutate?.invoke()
        return id
    }

    fun renameCollection(id: String, name: String): Boolean {
        var mutated = false
        synchronized(lock) {
            val key = id.lowercase()
            val cs = _collections.value
            val i = cs.indexOfFirst { it.id == key }
            if (i >= 0 && cs[i].name != name) {
                _collections.value = cs.toMutableList().also {
                    it[i] = it[i].copy(name = name, modifiedAt = now())
                }
                saveOrg()
                mutated = true
            }
        }
        if (mutated) onOrgMutate?.invoke()
        return mutated
    }

    fun deleteCollection(id: String) {
        val key = id.lowercase()
        var mutated = false
        synchronized(lock) {
            val cs = _collections.value
            if (cs.none { it.id == key }) return@synchronized
            _collections.value = cs.filterNot { it.id == key }
            saveOrg()
            mutated = true
        }
        if (mutated) {
            // the delete handler runs before the general org-mutate callback
            onCollectionDelete?.invoke(key)
            onOrgMutate?.invoke()
        }
    }

    // Returns the id actually removed, or null when no such note existed. Also drops
    // any pending fileInto for it.
    fun delete(id: String): String? = synchronized(lock) {
        val key = id.lowercase(); pendingFileInto.remove(key)
        val rest = _notes.value.filterNot { it.id == key }
        if (rest.size != _notes.value.size) { commit(rest); key } else null
    }

    // Merges a remote delta under the lock and publishes the result whether or not
    // it could be persisted; `persisted` reports the save outcome.
    fun applyRemoteDelta(
        notes: List<SlateNoteRecord>,
        deletedIds: List<String>,
        shieldDeleted: Set<String>,
    ): MergeResult = synchronized(lock) {
        val merged = SlateMerge.merge(_notes.value, notes, deletedIds, shieldDeleted)
        _notes.value = merged
        // Receipts pointing at notes the merge removed are pruned before the save, so they are
        // never written back.
        retainRecoveredReceiptsFor(merged)
        // The merged list is already published above; a failed save only shows up as persisted =
        // false.
        MergeResult(merged, save(merged, recoveredTakeReceipts))
    }

    // Notes as handed to sync, with the local pin stripped.
    fun syncRecords(): List<SlateNoteRecord> = _notes.value.map { it.copy(pinned = false) }

    // Overlay records for sync; the apply* functions write merged results back and
    // persist them only when they changed.
    fun collectionRecords(): List<SlateCollectionRecord> = _collections.value
    fun metaRecords(): List<SlateNoteMeta> = currentMeta.values.toList()
    fun applyCollectionMerge(merged: List<SlateCollectionRecord>) = synchronized(lock) {
        // An unchanged list skips the write, and a merge never fires onOrgMutate.
        if (_collections.value != merged) { _collections.value = merged; saveOrg() }
    }
    fun applyMetaMerge(merged: List<SlateNoteMeta>) = synchronized(lock) {
        // Keyed by lowercase note id, matching every lookup that lowercases first.
        val next = merged.associateBy { it.noteId.lowercase() }
        if (next != currentMeta) { _meta.value = next; saveOrg() }
    }

    // Memory is cleared before the files are deleted. The Result reflects the org-file delete,
    // unless deleting the notes file failed, in which case it carries that failure.
    fun wipe(): Result<Boolean> = synchronized(lock) {
        sessionCreatedNoteIds.clear()
        pendingFileInto.clear()
        recoveredTakeReceipts.clear()
        _notes.value = emptyList()
        _collections.value = emptyList()
        _meta.value = emptyMap()
        val notesDeleted = runCatching { Files.deleteIfExists(file) }
        val orgDeleted = runCatching { Files.deleteIfExists(orgFile) }
        runCatching { Files.deleteIfExists(file.resolveSibling(file.fileName.toString() + ".unreadable")) }
        if (notesDeleted.isFailure) notesDeleted else orgDeleted
    }

    private fun putMeta(key: String, m: SlateNoteMeta) = synchronized(lock) {
        _meta.value = currentMeta + (key to m.normalizedIds())
        saveOrg()
    }

    private fun mutate(id: String, transform: (SlateNoteRecord) -> SlateNoteRecord): Boolean =
        synchronized(lock) {
            val idx = _notes.value.indexOfFirst { it.id == id.lowercase() }
            if (idx < 0) false
            else transform(_notes.value[idx]).let { updated ->
                if (updated == _notes.value[idx]) false
                else _notes.value.toMutableList()
                    .also { it[idx] = updated }
                    .also { commit(it) }
                    .let { true }
            }
        }

    private fun commit(notes: List<SlateNoteRecord>) {
        val normalized = SlateMerge.normalized(notes)
        retainRecoveredReceiptsFor(normalized)
        _notes.value = normalized
        // The save result is ignored here; the notes are published even when writing fails.
        save(normalized, recoveredTakeReceipts)
    }

    private fun retainRecoveredReceiptsFor(notes: List<SlateNoteRecord>) {
        val live = notes.mapTo(HashSet()) { it.id }
        // A receipt lives only as long as its note, because receipts are stored inside the note's
        // row in the notes file.
        recoveredTakeReceipts.entries.removeIf { it.value !in live }
    }

    private data class LoadedSlate(
        val notes: List<SlateNoteRecord>,
        val recoveredTakeReceipts: Map<String, String>,
    )

    private fun load(): LoadedSlate {
        if (!Files.exists(file)) return LoadedSlate(emptyList(), emptyMap())
        return runCatching {
            val arr = JSONArray(Files.readString(file))
            val notes = ArrayList<SlateNoteRecord>(arr.length())
            val receipts = LinkedHashMap<String, String>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i)
                val note = fromJson(o) ?: continue
                notes += note
                // Take ids sit inside the note's row; invalid ones are skipped, and an id listed
                // under two notes maps to the later row.
                val take = o?.optJSONArray("durableTakeIds") ?: continue
                for (receiptIndex in 0 until take.length()) {
                    val id = take.optString(receiptIndex, "").lowercase()
                        .takeIf(::isUuid) ?: continue
                    receipts[id] = note.id.lowercase()
                }
            }
            LoadedSlate(notes, receipts)
        }.getOrElse {
            // The unreadable file is copied aside so the next save does not leave it without a copy.
            runCatching {
                Files.copy(
                    file,
                    file.resolveSibling(file.fileName.toString() + ".unreadable"),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            LoadedSlate(emptyList(), emptyMap())
        }
    }

    private fun save(
        notes: List<SlateNoteRecord>,
        receipts: Map<String, String> = recoveredTakeReceipts,
    ): Boolean {
        file.parent?.let(Files::createDirectories)
        val arr = JSONArray()
        notes.forEach { note ->
            val json = toJson(note)
            // Sorted so the same receipts always serialise identically.
            val ids = receipts.entries.filter { it.value == note.id }.map { it.key }.sorted()
            if (ids.isNotEmpty()) json.put("durableTakeIds", JSONArray(ids))
            arr.put(json)
        }
        return runCatching {
            // Write to a sibling temp file, then move it over the target, so readers never see a
            // half-written file; REPLACE_EXISTING is the fallback where ATOMIC_MOVE is
            // unsupported.
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(tmp, arr.toString())
            runCatching { Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE) }
                .getOrElse { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING) }
        }.isSuccess
    }

    private fun loadOrg() {
        if (!Files.exists(orgFile)) return
        // An unreadable org file leaves collections and meta empty without raising.
        runCatching {
            val root = JSONObject(Files.readString(orgFile))
            val cArr = root.optJSONArray("collections") ?: JSONArray()
            val cs = (0 until cArr.length()).mapNotNull { i ->
                val o = cArr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id", ""); if (id.isEmpty()) return@mapNotNull null
                SlateCollectionRecord(id.lowercase(), o.optString("name", ""), o.optDouble("modifiedAt", 0.0))
            }
            val mArr = root.optJSONArray("meta") ?: JSONArray()
            val meta = (0 until mArr.length()).mapNotNull { i ->
                val o = mArr.optJSONObject(i) ?: return@mapNotNull null
                val nid = o.optString("noteId", ""); if (nid.isEmpty()) return@mapNotNull null
                nid.lowercase() to SlateNoteMeta(
                    noteId = nid.lowercase(),
                    collectionId = if (o.isNull("collectionId")) null
                                   else o.optString("collectionId", "").ifEmpty { null }?.lowercase(),
                    collectionModifiedAt = o.optDouble("collectionModifiedAt", 0.0),
                    pinned = o.optBoolean("pinned", false),
                    pinnedModifiedAt = o.optDouble("pinnedModifiedAt", 0.0),
                    archived = o.optBoolean("archived", false),
                    archivedModifiedAt = o.optDouble("archivedModifiedAt", 0.0),
                )
            }.toMap()
            _collections.value = cs
            _meta.value = meta
        }
    }

    private fun saveOrg() {
        orgFile.parent?.let(Files::createDirectories)
        val cArr = JSONArray().also { a ->
            _collections.value.forEach {
                a.put(JSONObject().apply {
                    put("id", it.id); put("name", it.name); put("modifiedAt", it.modifiedAt)
                })
            }
        }
        val mArr = JSONArray().also { a ->
            currentMeta.values.forEach {
                a.put(JSONObject().apply {
                    put("noteId", it.noteId)
                    // JSONObject.NULL keeps the key present; put with a Kotlin null would drop it.
                    put("collectionId", it.collectionId ?: JSONObject.NULL)
                    put("collectionModifiedAt", it.collectionModifiedAt)
                    put("pinned", it.pinned)
                    put("pinnedModifiedAt", it.pinnedModifiedAt)
                    put("archived", it.archived)
                    put("archivedModifiedAt", it.archivedModifiedAt)
                })
            }
        }
        runCatching {
            val root = JSONObject().apply { put("collections", cArr); put("meta", mArr) }
            val tmp = orgFile.resolveSibling(orgFile.fileName.toString() + ".tmp")
            Files.writeString(tmp, root.toString())
            runCatching { Files.move(tmp, orgFile, StandardCopyOption.ATOMIC_MOVE) }
                .getOrElse { Files.move(tmp, orgFile, StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    // Inserts a new dictated note at the top of `next` and records its id as created.
    private fun createRecord(
        next: MutableList<SlateNoteRecord>,
        createdIds: MutableList<String>,
        id: String,
        text: String,
    ): String {
        val ts = now()
        val k = id.lowercase()
        // Recovered notes start with an empty title, origin "dictated", unpinned, and titleSource
        // "manual".
        next.add(0, SlateNoteRecord(k, "", text, "dictated", false, ts, ts, "manual"))
        createdIds += k
        return k
    }

    private fun createGenerated(
        next: MutableList<SlateNoteRecord>,
        createdIds: MutableList<String>,
        text: String,
    ): String = createRecord(next, createdIds, UUID.randomUUID().toString(), text)

    private fun appendInto(
        next: MutableList<SlateNoteRecord>,
        id: String,
        text: String,
    ): Boolean {
        if (text.isBlank()) return false
        val k = id.lowercase()
        val index = next.indexOfFirst { it.id == k }
        if (index < 0) return false
        val note = next[index]
        val merged = if (note.text.isBlank()) text.trim()
        else note.text.trimEnd() + "\n\n" + text.trim()
        next[index] = note.copy(text = merged, modifiedAt = now())
        return true
    }

    private fun isUuid(text: String) =
        runCatching { UUID.fromString(text).toString() == text }.getOrDefault(false)

    private fun toJson(n: SlateNoteRecord): JSONObject = JSONObject().apply {
        put("id", n.id); put("title", n.title); put("text", n.text); put("origin", n.origin)
        put("pinned", n.pinned)
        put("createdAt", n.createdAt); put("modifiedAt", n.modifiedAt)
        put("titleSource", n.titleSource)
    }

    private fun fromJson(o: JSONObject?): SlateNoteRecord? {
        if (o == null) return null
        val id = o.optString("id", ""); if (id.isEmpty()) return null
        return SlateNoteRecord(
            id = id,
            title = o.optString("title", ""),
            text = o.optString("text", ""),
            origin = o.optString("origin", "manual"),
            pinned = o.optBoolean("pinned", false),
            createdAt = o.optDouble("createdAt", 0.0),
            modifiedAt = o.optDouble("modifiedAt", 0.0),
            titleSource = o.optString("titleSource", "manual"),
        )
    }
}
