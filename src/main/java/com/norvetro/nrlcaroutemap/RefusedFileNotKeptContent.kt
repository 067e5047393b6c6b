/*
 * Shows a message and two buttons for a refused file held in shared state as a pair of bytes and a
 * name. "Save a copy" passes a suggested file name built from that pair to the result launcher,
 * and "Dismiss" clears the pair; nothing else in this content reads or writes it.
 */
package com.norvetro.nrlcaroutemap

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Card content shown when a refused map file could not be kept; offers saving a copy or dismissing. */
@Composable
internal fun ColumnScope.RefusedFileNotKeptContent(
    refusedCopyLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingRefused: MutableState<Pair<ByteArray, String>?>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(12.dp),
    ) {
        Text(
            "That file could not be kept \u2014 the kept-files store is full or unavailable. Your file on your device is unchanged.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The click handler is rebuilt only when the launcher changes, and it reads the
            // pending pair at tap time rather than at composition, so the suggested name matches
            // what is pending when the button is pressed.
            TextButton(
                onClick = remember(refusedCopyLauncher) {
                    {
                        // Suggested file name falls back to "map" when nothing is pending.
                        val name = pendingRefused.value?.second ?: "map"
                        // A pending name of "route1" gives "refused-copy-route1.json", and nothing
                        // pending gives "refused-copy-map.json".
                        refusedCopyLauncher.launch("refused-copy-$name.json")
                    }
                },
            ) {
                Text("Save a copy")
            }
            // Setting the pair to null releases the held bytes and name without touching the
            // launcher.
            TextButton(
                onClick = remember {
                    { pendingRefused.value = null }
                },
            ) {
                Text("Dismiss")
            }
        }
    }
}
