/*
 * Lists the saved maps and the kept refused files, and runs changes to them through dialogs,
 * document pickers and coroutines. A refresh controller made from the repository holds the list
 * state; the screen reads it through collectAsState and asks it to reload after a change. A button
 * only sets a target state. The dialog or picker shown for that target starts the work, and the
 * work's result either clears the target or sets a message. The delete helpers call the repository
 * on the IO dispatcher and write state only after switching to Main.
 */
package com.norvetro.nrlcaroutemap

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.norvetro.nrlcaroutemap.core.MapFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reloads the saved maps and the kept refused files; called on the controller's owner thread. */
internal fun refresh(controller: MapRepository.RefreshController) {
    // This only forwards to the controller. The same function is handed to KeptRefusedFilesContent
    // as ::refresh, and the delete result handlers call it after a success.
    controller.refresh()
}

/**
 * The saved maps, with create, rename, delete and import, and the kept refused files. Store work
 * runs on Dispatchers.IO; the helpers it calls switch to Main before writing any state here.
 */
@Composable
fun MapListScreen(repo: MapRepository, onOpen: (String) -> Unit) {
    // The picker callbacks capture this context and pass it to importFromUri and to the three
    // writers.
    val context = LocalContext.current
    // Coroutines started from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Built during composition, on the main thread, which becomes the controller's owner. Each
    // entry of the screen gets a fresh controller; RefreshDisposable ends it when the screen
    // leaves.
    val controller = remember(repo) { repo.createRefreshController(scope) }
    // Keyed on the controller, so the first refresh runs once per controller and not on every
    // recomposition.
    DisposableEffect(controller) {
        refresh(controller)
        RefreshDisposable(controller)
    }
    // This is a delegated read, so each change to the controller's state recomposes the screen
    // with the new entries, recovery state and error.
    val state by controller.state.collectAsState()
    // Saveable, so a note set just before opening the editor is still shown on coming back.
    val message = rememberSaveable { mutableStateOf<String?>(null) }
    // Unlike message, these dialog states are plain remember and are not saved with the instance
    // state.
    val showCreate = remember { mutableStateOf(false) }
    // Cancel only hides the create dialog, so a name typed before cancelling is shown again the
    // next time New map is tapped.
    val createName = remember { mutableStateOf("") }
    val createMessage = remember { mutableStateOf("") }
    // A non-null target is what shows its dialog below, and clearing it closes that dialog.
    val renameTarget = remember { mutableStateOf<MapFileStore.Entry?>(null) }
    val deleteTarget = remember { mutableStateOf<MapFileStore.Entry?>(null) }
    val deleteRecoveryTarget = remember { mutableStateOf<MapFileStore.RecoveryEntry?>(null) }
    // The kept file whose bytes or metadata the open save picker is for.
    val downloadTarget = remember { mutableStateOf<MapFileStore.RecoveryEntry?>(null) }
    // Holds a byte array and a string from a refused import, and it is handed to importFromUri.
    // While it is non-null, a card at the top of the list offers to save a copy.
    val pendingRefused = remember { mutableStateOf<Pair<ByteArray, String>?>(null) }

    // A cancelled picker returns null, and nothing changes.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO) {
                // Unlike the other helpers, importFromUri gets message through a setter lambda
                // rather than the state itself. It also gets pendingRefused and onOpen.
                importFromUri(
                    context,
                    uri,
                    repo,
                    pendingRefused,
                    controller,
                    { message.value = it },
                    onOpen,
                )
            }
        }
    val refusedCopyLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json"),
        ) { uri ->
            val pending = pendingRefused.value
            // pendingRefused is read when the picker answers, not when it was launched; if it was
            // cleared in between, nothing is written.
            if (uri != null && pending != null) scope.launch(Dispatchers.IO) {
                RefusedCopyWriter(context, uri, pending, message)
            }
        }
    // Both download launchers read the same downloadTarget, which each button sets just before
    // launching. Which launcher answers decides whether the kept file's bytes or its metadata are
    // written.
    val downloadLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json"),
        ) { uri ->
            val target = downloadTarget.value
            if (uri != null && target != null) scope.launch(Dispatchers.IO) {
                RecoveryDownloadWriter(repo, target, context, uri, message)
            }
        }
    val sidecarLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json"),
        ) { uri ->
            val target = downloadTarget.value
            if (uri != null && target != null) scope.launch(Dispatchers.IO) {
                RecoverySidecarDownloadWriter(repo, target, context, uri, message)
            }
        }

    val entries = state.entries
    // openMapAction builds an action for the entry, which is called at once. Remembering on onOpen
    // keeps the same lambda, so itemContent is rebuilt only when entries or onOpen change.
    val onOpenMap: (MapFileStore.Entry) -> Unit =
        remember(onOpen) { { entry -> openMapAction(onOpen, entry)() } }
    val itemContent =
        remember(entries, onOpenMap) {
            // renameTarget and deleteTarget are passed as the state holders so an item can set
            // them. They are not keys, because the same holders last for the screen's life.
            MapListItemContent(entries, onOpenMap, renameTarget, deleteTarget)
        }
    // Each key is the entry's id, reached by casting the element to Entry, so an item keeps its
    // key when the list order changes.
    val itemKey = remember(entries) { ItemKeyAt({ (it as MapFileStore.Entry).id }, entries) }
    val itemContentType = remember(entries) { ItemContentTypeAt(NullContentType, entries) }
    val recovery = state.recoveryState

    // The header and messages stay in place above the list, so a message is seen wherever the
    // list is scrolled to.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Saved maps",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = { showCreate.value = true },
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("New map")
            }
            TextButton(
                onClick = { importLauncher.launch(arrayOf("*/*")) },
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Import")
            }
        }
        // The controller's own error comes first and has no Dismiss here; it stays until the
        // controller state changes.
        state.errorMessage?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        // A polite live region lets screen readers announce each new message.
        message.value?.let {
            Text(
                it,
                modifier =
                    Modifier.padding(horizontal = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // The weight gives the list the height left after the header and messages, so only the
        // list scrolls.
        LazyColumn(Modifier.weight(1f)) {
            // The refused-file card comes before the saved maps, so it is seen without scrolling.
            if (pendingRefused.value != null) item {
                Card(Modifier.fillMaxWidth().padding(8.dp)) {
                    RefusedFileNotKeptContent(refusedCopyLauncher, pendingRefused)
                }
            }
            // Items are addressed by index. itemContent gets the item scope and the index, and it
            // was built from the same entries list as the keys.
            items(entries.size, key = itemKey, contentType = itemContentType) { index ->
                itemContent(this, index)
            }
            // For example, with no kept entries, no error and a store that is not full, the card
            // is left out entirely.
            if (recovery.entries.isNotEmpty() || recovery.error != null || recovery.isFull) item {
                Card(Modifier.fillMaxWidth().padding(8.dp)) {
                    // An error puts KeptRefusedFilesContent in place of the plain title, passing
                    // the controller, the staleness flag, the error and ::refresh. Any entries are
                    // still listed below it.
                    if (recovery.error != null) {
                        KeptRefusedFilesContent(
                            controller,
                            recovery.isStale,
                            recovery.error,
                            ::refresh,
                        )
                    } else {
                        Text(
                            "Kept refused files",
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                    // The 50 is fixed text; whether the notice shows depends only on
                    // recovery.isFull.
                    if (recovery.isFull) {
                        Text(
                            "The kept-files store is full (50) — delete kept files to make room.",
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    // For an entry with no source name, 1200 bytes and two reasons, this reads
                    // "Unnamed file — 1200 bytes, kept" then keptAt, followed by each reason on
                    // its own line.
                    recovery.entries.forEach { kept ->
                        Text(
                            "${kept.sourceName ?: "Unnamed file"} — ${kept.bytes} bytes, kept ${kept.keptAt}\n${kept.reasons.joinToString("\n")}",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                        Row(Modifier.padding(horizontal = 4.dp)) {
                            // downloadTarget must be set before launch, because the result
                            // callback reads it to know which kept file to write. An entry with id
                            // a1 and no source name suggests kept-a1.json.
                            TextButton(
                                onClick = {
                                    downloadTarget.value = kept
                                    downloadLauncher.launch(
                                        kept.sourceName ?: "kept-${kept.id}.json",
                                    )
                                },
                                modifier =
                                    Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                            ) {
                                Text("Download")
                            }
                            // The metadata name is always built from the id, so id a1 gives
                            // kept-a1-metadata.json.
                            TextButton(
                                onClick = {
                                    downloadTarget.value = kept
                                    sidecarLauncher.launch("kept-${kept.id}-metadata.json")
                                },
                                modifier =
                                    Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                            ) {
                                Text("Download metadata")
                            }
                            // This only marks the target; the confirm dialog at the end of the
                            // screen does the delete.
                            TextButton(
                                onClick = { deleteRecoveryTarget.value = kept },
                                modifier =
                                    Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                            ) {
                                Text("Delete")
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog closes only when the map is created; on an error its message shows under the
    // name, which stays as typed.
    if (showCreate.value) {
        // createName and createMessage are screen-level states, so the field and the message keep
        // their values between openings.
        NameDialog(
            "Create a map",
            "Create",
            createName,
            createMessage.value,
            onConfirm = {
                scope.launch(Dispatchers.IO) {
                    // The helper gets the state holders, not their values, so the dialog state it
                    // reads and changes is the one shown here.
                    createMapAndOpen(repo, createName, onOpen, showCreate, createMessage)
                }
            },
            onCancel = { showCreate.value = false },
        )
    }
    // Rename and Delete keep their dialog open on an error; the message shows on the screen.
    renameTarget.value?.let { target ->
        val newName = remember(target) { mutableStateOf(target.name) }
        // The field starts from the map's current name and resets when a different entry becomes
        // the target, because newName is remembered on target. The error argument is empty, so no
        // error line ever shows here.
        NameDialog(
            "Rename map",
            "Rename",
            newName,
            "",
            onConfirm = {
                scope.launch(Dispatchers.IO) {
                    // renameEntry gets the holders for the typed name, the target and the message,
                    // along with the controller.
                    renameEntry(
                        repo,
                        target,
                        newName,
                        renameTarget,
                        controller,
                        message,
                    )
                }
            },
            onCancel = { renameTarget.value = null },
        )
    }
    // Delete leaves the target set. deleteEntry runs the store call on IO, and handleDeleteResult
    // clears deleteTarget and refreshes only on Ok, which is what closes this dialog.
    deleteTarget.value?.let { target ->
        ConfirmDeleteDialog(
            "Delete map?",
            "“${target.name}” is removed from this device's saved maps.",
            onDelete = {
                scope.launch(Dispatchers.IO) {
                    deleteEntry(repo, target, deleteTarget, controller, message)
                }
            },
            onKeep = { deleteTarget.value = null },
        )
    }
    // A kept file follows the same flow: deleteRecoveryEntry deletes by the entry's id. Only a
    // successful result clears deleteRecoveryTarget and reloads, which both updates the kept-files
    // card and closes the dialog.
    deleteRecoveryTarget.value?.let { target ->
        ConfirmDeleteDialog(
            "Delete kept file?",
            "The kept copy and its metadata are removed; your file on your device is unchanged.",
            onDelete = {
                scope.launch(Dispatchers.IO) {
                    deleteRecoveryEntry(repo, target, deleteRecoveryTarget, controller, message)
                }
            },
            onKeep = { deleteRecoveryTarget.value = null },
        )
    }
}

/**
 * Asks for a map name: [confirm] runs [onConfirm]; Cancel and dismissing run [onCancel]. A
 * non-empty [error] shows under the name.
 */
@Composable
internal fun NameDialog(
    title: String,
    confirm: String,
    name: MutableState<String>,
    error: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // The field writes each keystroke straight into the caller's state, so the caller reads the
    // current name when confirm runs. Neither button closes the dialog; the caller does that by
    // clearing whatever shows it.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text(confirm)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Cancel")
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    name.value,
                    { name.value = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
                if (error.isNotEmpty()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/** Asks before a delete: Delete runs [onDelete]; Keep and dismissing run [onKeep]. */
@Composable
internal fun ConfirmDeleteDialog(title: String, text: String, onDelete: () -> Unit, onKeep: () -> Unit) {
    // As in NameDialog, the buttons only report. The dialog stays until the caller clears the
    // state that shows it, as each Keep here does by setting its target to null.
    AlertDialog(
        onDismissRequest = onKeep,
        confirmButton = {
            TextButton(
                onClick = onDelete,
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Delete")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onKeep,
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Keep")
            }
        },
        title = { Text(title) },
        text = { Text(text) },
    )
}

/** One saved map: what its entry says, with Open, Rename and Delete. */
@Composable
fun MapRow(
    entry: MapFileStore.Entry,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Text(entry.name, style = MaterialTheme.typography.titleMedium)
        // With a pin count of 3, this reads "3 pins • saved" followed by updatedAt as it prints.
        Text(
            "${entry.pinCount} pins • saved ${entry.updatedAt}",
            style = MaterialTheme.typography.bodySmall,
        )
        // All three actions are the caller's callbacks, and the row keeps no state of its own.
        Row {
            TextButton(
                onClick = onOpen,
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Open")
            }
            TextButton(
                onClick = onRename,
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Rename")
            }
            TextButton(
                onClick = onDelete,
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Delete")
            }
        }
    }
}
