/*
 * Draws one row of the pin list: a selectable title and note, then Edit and Delete buttons. Which
 * row is highlighted comes from the shared UiState, and a tap goes to the view model as a connect
 * step or a selection. Delete removes nothing itself. It writes the pin id into the caller's
 * confirmDeletePin state so that a confirmation can follow. Edit sets a local flag that composes a
 * dialog with its own field states. Save passes the raw strings to vm.editPin, whose Boolean
 * decides whether the dialog closes or shows the view model's current error.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortablePin

/**
 * One pin in the screen-reader list: tapping it does what tapping the pin on the map does, Edit
 * opens a dialog for its kind, label, note and coordinates, and Delete asks for confirmation.
 */
@Composable
internal fun PinListItem(
    pin: PortablePin,
    state: State<EditorViewModel.UiState>,
    vm: EditorViewModel,
    confirmDeletePin: MutableState<String?>,
) {
    // Local to this row; true composes the dialog below, and Save, Cancel or a dismiss sets it
    // back to false.
    var editing by remember { mutableStateOf(false) }
    // Only the row whose id equals selectedPinId is highlighted; a null selection highlights none.
    val selected = state.value.selectedPinId == pin.id
    Row(
        Modifier.fillMaxWidth()
            .background(
                if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f).defaultMinSize(minHeight = 48.dp)
                .selectable(
                    selected = selected,
                    // While Connect is on the tap feeds the current step, as a map tap does;
                    // the state is read at click time.
                    onClick = remember(vm, pin.id, state) {
                        {
                            if (state.value.connectStep != null) vm.tapConnectPin(pin.id) else
                                vm.selectPin(pin.id)
                            // Ends with Unit so the remembered lambda is () -> Unit, whatever the
                            // two view model calls return.
                            Unit
                        }
                    },
                )
                .padding(8.dp),
        ) {
            // Uses pinTitle so the row names the pin as the connection rows do; the note line
            // appears whenever note is non-null, even if blank.
            Text(pinTitle(pin))
            pin.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // Opening the dialog changes nothing; only Save sends the edit.
        TextButton(
            onClick = { editing = true },
            modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
        ) {
            Text("Edit")
        }
        // Only records the pin id; the deletion waits for a confirmation, and keeping the pin
        // leaves everything as it was.
        TextButton(
            onClick = remember(confirmDeletePin, pin.id) { { confirmDeletePin.value = pin.id } },
            modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
        ) {
            Text("Delete")
        }
    }
    // The states below are remembered inside this branch, so closing the dialog drops them along
    // with any unsaved typing.
    if (editing) {
        // The fields start from the saved pin each time the dialog opens.
        var kind by remember { mutableStateOf(pin.kind) }
        // A null label or note starts as empty text, and editPin receives whatever strings are in
        // the fields, empty ones included.
        var label by remember { mutableStateOf(pin.label.orEmpty()) }
        var note by remember { mutableStateOf(pin.note.orEmpty()) }
        // Coordinates are edited as text; editPin gets the raw strings and may refuse them, which
        // keeps the dialog open.
        var lat by remember { mutableStateOf(pin.lat.toString()) }
        var lng by remember { mutableStateOf(pin.lng.toString()) }
        // The view model's error from a refused save, shown until the next attempt.
        var refused by remember { mutableStateOf<String?>(null) }
        // A dismiss request, such as back or a tap outside, closes without saving, the same as
        // Cancel.
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // A refused edit keeps the dialog open with the reason.
                        if (vm.editPin(pin.id, kind, label, note, lat, lng)) editing = false
                        else refused = state.value.error
                    },
                    modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(
                    onClick = { editing = false },
                    modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Edit pin") },
            text = {
                // Scrolls so the coordinate fields and the reason stay reachable on short screens.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // One row per kind; the row takes the click and its RadioButton has none, so
                    // the whole 48dp row is the target.
                    PinKind.entries.forEach { k ->
                        Row(
                            Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
                                .selectable(
                                    selected = k == kind,
                                    role = Role.RadioButton,
                                    onClick = { kind = k },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = k == kind, onClick = null)
                            Text(pinKindWord(k))
                        }
                    }
                    OutlinedTextField(
                        label,
                        { label = it },
                        label = { Text("Label") },
                        singleLine = true,
                    )
                    // Note is the only field not limited to a single line.
                    OutlinedTextField(note, { note = it }, label = { Text("Note") })
                    OutlinedTextField(
                        lat,
                        { lat = it },
                        label = { Text("Latitude") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        lng,
                        { lng = it },
                        label = { Text("Longitude") },
                        singleLine = true,
                    )
                    // refused changes only on a failed Save and is never cleared here; a later
                    // successful Save closes the dialog instead.
                    refused?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}
