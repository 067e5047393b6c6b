package com.norvetro.nrlcaroutemap

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetro.nrlcaroutemap.core.ConnectionLegs
import com.norvetro.nrlcaroutemap.core.PortableConnection
import com.norvetro.nrlcaroutemap.core.PortablePin

/**
 * One entry per connection: its mailbox, park point and front door (each tappable), the legs'
 * distance captions, its box number and a Remove. Draws nothing when there are no connections.
 */
@Composable
internal fun ConnectionsSection(
    conns: List<PortableConnection>,
    legs: Map<String, ConnectionLegs.Triple>,
    pins: List<PortablePin>,
    onRemoveConnection: (String) -> Unit,
    onToggleConnection: (String) -> Unit,
) {
    if (conns.isEmpty()) return
    // The box number has no callback of its own; it is saved through the screen's view model.
    val vm: EditorViewModel = viewModel()
    Column(Modifier.padding(horizontal = 12.dp)) {
        Text("Connections", style = MaterialTheme.typography.titleSmall)
        conns.forEach { conn ->
            key(conn.id) {
                listOf(conn.mailbox, conn.park, conn.front).forEach { id ->
                    // Ids match ignoring case, as ConnectionLegs resolves them; an unresolved
                    // endpoint shows its id.
                    val pin = pins.firstOrNull { it.id.equals(id, ignoreCase = true) }
                    val target = pin?.id ?: id
                    TextButton(
                        onClick = remember(onToggleConnection, target) { { onToggleConnection(target) } },
                        modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                    ) {
                        Text(pin?.let(::pinTitle) ?: id)
                    }
                }
                // Legs exist only for connections whose three pins all resolve.
                legs[conn.id]?.let {
                    Text(it.driveToPark.caption, style = MaterialTheme.typography.bodySmall)
                    Text(it.walkToDoor.caption, style = MaterialTheme.typography.bodySmall)
                }
                // The typed number is saved only by Set box; an empty field clears it. A saved
                // change resets the field to the saved value.
                var box by remember(conn.boxNumber) { mutableStateOf(conn.boxNumber.orEmpty()) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = box,
                        onValueChange = { box = it },
                        label = { Text("Box number") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = { vm.setConnectionBox(conn.id, box) },
                        modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                    ) {
                        Text("Set box")
                    }
                }
                TextButton(
                    onClick = remember(onRemoveConnection, conn.id) { { onRemoveConnection(conn.id) } },
                    modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                ) {
                    Text("Remove connection")
                }
            }
        }
    }
}
