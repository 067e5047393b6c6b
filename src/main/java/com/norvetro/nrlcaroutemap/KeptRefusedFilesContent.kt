/*
 * Renders one row with a title and the error text on the left and a Retry button on the right.
 * Pressing Retry hands the given controller to the refresh callback. The caller chooses what is
 * shown through stale and error, and nothing here keeps state of its own.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card body shown when the kept refused files list could not be loaded fresh.
@Composable
internal fun ColumnScope.KeptRefusedFilesContent(
    controller: MapRepository.RefreshController,
    stale: Boolean,
    error: String,
    refresh: (MapRepository.RefreshController) -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the button leaves, so long error text
        // wraps instead of pushing Retry out of the row.
        Column(Modifier.weight(1f)) {
            // Only stale picks the title; the error text below appears in both cases.
            Text(
                if (stale) "Kept refused files (stale cached list)" else "Kept refused files unavailable",
                style = MaterialTheme.typography.titleSmall
            )
            Text(error, style = MaterialTheme.typography.bodySmall)
        }
        // The click lambda is remembered per controller, and defaultMinSize keeps at least a 48 dp
        // touch target.
        TextButton(
            onClick = remember(controller) { { refresh(controller) } },
            modifier = Modifier.defaultMinSize(48.dp, 48.dp)
        ) { Text("Retry") }
    }
}
