/*
 * Renders the notes window from the store's notes, collections and meta flows, the versions
 * revision and the dictation state, all collected as Compose state. The visible list is recomputed
 * on every recomposition. The selection lives in selectedId. Editor and title state are re-created
 * whenever it changes and are kept in step with the store by effects. User edits go to
 * store.updateText or rename, and a successful text change calls edited(), which triggers
 * sync.pushSoon and titler.schedule. Dictated takes reach the open note through a closure
 * registered with the store. Leaving a note, by opening another or closing the window, lets the
 * store discard it if it is untouched and blank, and any value the store returns is passed to
 * sync.commitDelete.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.app.isActiveTake
import ai.sysalia.windows.dictation.DictationOrchestrator
import ai.sysalia.windows.net.SlateRefiner
import ai.sysalia.windows.slate.AutoTitler
import ai.sysalia.windows.sync.SlateStore
import ai.sysalia.windows.sync.SlateSync
import ai.sysalia.windows.sync.SlateVersions
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.telrivio.core.SlateNoteRecord
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Renders times such as "Mar 5, 14:07". The system zone is captured once, when this top-level
 * value is first initialised.
 */
private val slateTimeFormat = DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault())

/**
 * Slate, the notes window: a library (All / Inbox / Archived / each collection) listing notes
 * newest first, and an editor for the selected note with title, text, dictation into the note,
 * Refine, versions (restore), pin, archive, move to a collection and delete. Closing discards
 * a new note that was never touched.
 */
@Composable
fun SlateWindow(
    store: SlateStore,
    refiner: SlateRefiner,
    sync: SlateSync,
    titler: AutoTitler,
    versions: SlateVersions,
    orchestrator: DictationOrchestrator,
    onDictate: (noteId: String) -> Unit,
    onClose: () -> Unit,
) {
    // Declared outside Window so that the close handler can see which note is open.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Runs the same discard-and-commit step as open() for the current note, then calls onClose.
    // Nothing is discarded when no note is selected.
    val close = {
        selectedId?.let { id -> store.discardIfUntouchedBlank(id)?.let { sync.commitDelete(it) } }
        onClose()
    }
    Window(
        onCloseRequest = close,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(960.dp, 640.dp)),
        title = "Slate",
        icon = TrayIconPainter,
    ) {
        val scope = rememberCoroutineScope()
        val notes by store.notes.collectAsState()
        val collections by store.collections.collectAsState()
        val meta by store.metaFlow.collectAsState()
        val revision by versions.revision.collectAsState()
        val dictationState by orchestrator.state.collectAsState()
        // The library scope starts at All each time the window composes afresh.
        var library by remember { mutableStateOf<SlateLibraryScope>(SlateLibraryScope.All) }
        var newCollection by remember { mutableStateOf("") }
        var refining by remember { mutableStateOf(false) }
        var refineError by remember { mutableStateOf<String?>(null) }
        var moveOpen by remember { mutableStateOf(false) }
        var versionsOpen by remember { mutableStateOf(false) }

        // Archived notes show only under Archived; Inbox is what no collection holds.
        val shown = notes.sortedByDescending { it.modifiedAt }.filter { n ->
            meta.hashCode() // recomposes on meta changes
            val archived = store.isArchived(n.id)
            // The scope is copied into l so that the Collection branch can smart-cast and read
            // l.id.
            when (val l = library) {
                SlateLibraryScope.All -> !archived
                SlateLibraryScope.Inbox -> !archived && store.collectionId(n.id) == null
                SlateLibraryScope.Archived -> archived
                is SlateLibraryScope.Collection -> !archived && store.collectionId(n.id) == l.id
            }
        }.sortedByDescending { store.isPinned(it.id) }
        // Looked up in the full list, not in shown. A note archived while All is showing therefore
        // stays open in the editor.
        val note: SlateNoteRecord? = selectedId?.let { id -> notes.firstOrNull { it.id == id } }

        // Keyed on selectedId, so picking another note builds fresh state from that note's text,
        // with the cursor at position 0.
        var editor by remember(selectedId) { mutableStateOf(TextFieldValue(note?.text ?: "")) }
        var title by remember(selectedId) { mutableStateOf(note?.title ?: "") }
        // Text changed elsewhere (a dictated take, a sync, a restore) replaces the editor's text.
        LaunchedEffect(note?.text) {
            val t = note?.text ?: return@LaunchedEffect
            // Your own typing has already reached the store, so t equals editor.text and the
            // cursor stays put. Only an outside change replaces the text, and it moves the cursor
            // to the end. For example, a sync that brings in "abc" puts the cursor at 3.
            if (t != editor.text) editor = TextFieldValue(t, TextRange(t.length))
        }
        LaunchedEffect(note?.title) {
            val t = note?.title ?: return@LaunchedEffect
            // The same guard as for the text, so typing in the title field is not overwritten by
            // its own echo from the store.
            if (t != title) title = t
        }
        // A take routed to the open note lands at the editor's cursor.
        DisposableEffect(selectedId) {
            // Captured once per selection. The effect is disposed and registered again whenever
            // selectedId changes, including when it changes to null.
            val id = selectedId
            // Returns true only when this window took the take. It returns false when no note is
            // open or the take targets another note.
            val closure: (String, String) -> Boolean = { noteId, text ->
                if (id != null && noteId.equals(id, ignoreCase = true)) {
                    // Reads the current editor value at call time, because the lambda reads the
                    // state-backed variable and not a copy made at registration.
                    val cur = editor
                    // The min and max bounds work for selections made in either direction. For
                    // example, with "Hello world", "world" selected (6..11) and a take of "there",
                    // the result is "Hello there" with the cursor at 11.
                    val merged = cur.text.substring(0, cur.selection.min) + text + cur.text.substring(cur.selection.max)
                    val ok = store.updateText(id, merged)
                    // The editor, version history and titler change only when the store accepted
                    // the new text.
                    if (ok) {
                        editor = TextFieldValue(merged, TextRange(cur.selection.min + text.length))
                        versions.record(id, "Dictated", merged)
                        titler.schedule(id)
                    }
                    ok
                } else false
            }
            store.registerInsertAtCursor(closure)
            // The same closure instance is unregistered, so the previous selection's closure is
            // removed before the next one is registered.
            onDispose { store.unregisterInsertAtCursor(closure) }
        }
        // Called only after the store accepted a text change, from Refine, Restore and typing.
        fun edited(id: String) {
            sync.pushSoon()
            titler.schedule(id)
        }
        fun open(id: String) {
            // The discard runs only when switching to a different note. Re-opening the same id,
            // for example when newOrReuseBlank hands back the open blank note, keeps it.
            selectedId?.takeIf { it != id }?.let { prev -> store.discardIfUntouchedBlank(prev)?.let { sync.commitDelete(it) } }
            selectedId = id
            // Clears an error left over from the previous note. The versions and move panels keep
            // their open state.
            refineError = null
        }

        SysaliaTheme {
            val ink = LocalInk.current
            Surface(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxSize()) {
                    // Library.
                    Column(Modifier.width(300.dp).fillMaxHeight().background(ink.canvas).padding(DesignTokens.Space.md), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                        // When a collection is the current scope, the new note goes into that
                        // collection; under All, Inbox or Archived, fileInto is null.
                        Button(onClick = {
                            val fileInto = (library as? SlateLibraryScope.Collection)?.id
                            open(store.newOrReuseBlank(fileInto).id)
                        }, modifier = Modifier.fillMaxWidth()) { Text("New note") }
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Positional arguments are selected, onClick and label.
                            FilterChip(library == SlateLibraryScope.All, { library = SlateLibraryScope.All }, { Text("All") })
                            FilterChip(library == SlateLibraryScope.Inbox, { library = SlateLibraryScope.Inbox }, { Text("Inbox") })
                            FilterChip(library == SlateLibraryScope.Archived, { library = SlateLibraryScope.Archived }, { Text("Archived") })
                            collections.forEach { c ->
                                val scopeOf = SlateLibraryScope.Collection(c.id)
                                FilterChip(library == scopeOf, { library = scopeOf }, { Text(c.name) })
                            }
                        }
                        // Copied into a local so that the smart cast to Collection holds inside
                        // the click handler.
                        val current = library
                        if (current is SlateLibraryScope.Collection) {
                            // The scope goes back to All after deleting, so the library never
                            // filters on a collection that was just removed.
                            TextButton(onClick = {
                                store.deleteCollection(current.id)
                                library = SlateLibraryScope.All
                            }) { Text("Delete this collection") }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(newCollection, { newCollection = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("New collection") })
                            // A blank name is ignored and the field is left as it is. Otherwise
                            // the trimmed name is created and the field is cleared.
                            TextButton(onClick = {
                                if (newCollection.isNotBlank()) {
                                    store.createCollection(newCollection.trim())
                                    newCollection = ""
                                }
                            }) { Text("Add") }
                        }
                        HorizontalDivider(color = ink.ink10)
                        LazyColumn(Modifier.weight(1f)) {
                            // Keying by note id keeps each row's state with its note when the list
                            // reorders.
                            items(shown, key = { it.id }) { n ->
                                Column(
                                    Modifier.fillMaxWidth().clickable { open(n.id) }
                                        .background(if (n.id == selectedId) ink.ink08 else ink.canvas)
                                        .padding(vertical = 6.dp, horizontal = 8.dp),
                                ) {
                                    Text(
                                        (if (store.isPinned(n.id)) "\u2605 " else "") + n.title.ifBlank { n.text.lineSequence().firstOrNull()?.take(40)?.ifBlank { null } ?: "Untitled" },
                                        style = DesignTokens.Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    // modifiedAt counts seconds, possibly fractional. It is scaled
                                    // to milliseconds before truncating, so 12.5 becomes 12500 ms.
                                    Text(slateTimeFormat.format(Instant.ofEpochMilli((n.modifiedAt * 1000).toLong())), style = DesignTokens.Type.caption, color = ink.ink45)
                                }
                            }
                        }
                    }
                    // Editor.
                    Column(Modifier.weight(1f).fillMaxHeight().padding(DesignTokens.Space.lg), verticalArrangement = Arrangement.spacedBy(DesignTokens.Space.sm)) {
                        // With nothing selected, the editor column shows only this hint and
                        // returns early.
                        if (note == null) {
                            Text("Pick a note or start a new one.", style = DesignTokens.Type.body, color = ink.ink45)
                            return@Column
                        }
                        val id = note.id
                        OutlinedTextField(
                            value = title,
                            onValueChange = {
                                title = it
                                if (store.rename(id, it)) sync.pushSoon()
                            },
                            placeholder = { Text("Title") },
                            singleLine = true,
                            textStyle = DesignTokens.Type.title,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.xs), verticalAlignment = Alignment.CenterVertically) {
                            // Derived from the orchestrator's overall state; nothing here checks
                            // whether the active take belongs to this note.
                            val recording = isActiveTake(dictationState)
                            // Dictate starts a take for this note; Stop ends it, and the take lands in the note.
                            OutlinedButton(onClick = { onDictate(id) }) {
                                Text(if (recording) "Stop" else "Dictate")
                            }
                            OutlinedButton(
                                enabled = !refining && note.text.isNotBlank(),
                                onClick = {
                                    refining = true
                                    refineError = null
                                    val before = note.text
                                    scope.launch {
                                        try {
                                            val refined = refiner.refine(before)
                                            // Versions are recorded only after refine returns, so
                                            // a failed refine leaves the history unchanged.
                                            versions.record(id, "Before refine", before)
                                            // The editor picks up the refined text through the
                                            // note.text effect, which puts the cursor at the end.
                                            if (store.updateText(id, refined)) {
                                                versions.record(id, "Refined", refined)
                                                edited(id)
                                            }
                                        } catch (e: Exception) {
                                            refineError = e.message ?: "Couldn't refine this note"
                                        } finally {
                                            // Runs whether refine succeeded or threw, so the
                                            // button is enabled again.
                                            refining = false
                                        }
                                    }
                                },
                            ) { Text(if (refining) "Refining…" else "Refine") }
                            OutlinedButton(onClick = { versionsOpen = !versionsOpen }) { Text("Versions") }
                            // Both flags are read at composition, and each button writes the
                            // opposite of the value it shows.
                            val pinned = store.isPinned(id)
                            TextButton(onClick = { store.setPinned(id, !pinned) }) { Text(if (pinned) "Unpin" else "Pin") }
                            val archived = store.isArchived(id)
                            TextButton(onClick = { store.setArchived(id, !archived) }) { Text(if (archived) "Unarchive" else "Archive") }
                            Column {
                                TextButton(onClick = { moveOpen = true }) { Text("Move to…") }
                                // Each choice closes the menu after the move. "No collection"
                                // passes null, which places the note in Inbox.
                                DropdownMenu(moveOpen, { moveOpen = false }) {
                                    DropdownMenuItem({ Text("No collection") }, { store.moveToCollection(id, null); moveOpen = false })
                                    collections.forEach { c ->
                                        DropdownMenuItem({ Text(c.name) }, { store.moveToCollection(id, c.id); moveOpen = false })
                                    }
                                }
                            }
                            // Clearing selectedId disposes the insert closure for this note and
                            // empties the editor. Any value that store.delete returns goes to
                            // sync.commitDelete.
                            TextButton(onClick = {
                                store.delete(id)?.let { sync.commitDelete(it) }
                                versions.clear(id)
                                selectedId = null
                            }) { Text("Delete", color = ink.error) }
                        }
                        refineError?.let { Text(it, color = ink.error, style = DesignTokens.Type.label) }
                        if (versionsOpen) {
                            revision.hashCode() // re-read the list when versions change
                            // Read directly from versions on each recomposition while the panel is
                            // open.
                            val list = versions.versions(id)
                            Column(Modifier.fillMaxWidth().background(ink.ink05).padding(DesignTokens.Space.sm)) {
                                if (list.isEmpty()) Text("No versions yet.", style = DesignTokens.Type.caption, color = ink.ink45)
                                list.forEach { v ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Shows each version's label, its time (at, in seconds,
                                        // scaled like modifiedAt) and its first 60 characters.
                                        Text(
                                            "${v.label} · ${slateTimeFormat.format(Instant.ofEpochMilli((v.at * 1000).toLong()))} — ${v.text.take(60)}",
                                            style = DesignTokens.Type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                                        )
                                        // Restoring writes the old text back but records no new
                                        // version. The editor updates through the note.text
                                        // effect.
                                        TextButton(onClick = {
                                            if (store.updateText(id, v.text)) edited(id)
                                        }) { Text("Restore") }
                                    }
                                }
                            }
                        }
                        // A change that only moves the cursor or selection updates the editor and
                        // skips the store. For example, an arrow key press leaves changed false.
                        OutlinedTextField(
                            value = editor,
                            onValueChange = { v ->
                                val changed = v.text != editor.text
                                editor = v
                                if (changed && store.updateText(id, v.text)) edited(id)
                            },
                            placeholder = { Text("Start typing, or dictate") },
                            textStyle = DesignTokens.Type.body,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                }
            }
        }
    }
}
