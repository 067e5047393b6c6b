package com.norvetro.nrlcaroutemap

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The base layers by title, the chosen one marked, then the chosen layer's coverage and
 * attribution. A tap only reports the layer; the caller decides whether it is kept.
 */
@Composable
internal fun BaseLayerPicker(layer: MapStyle.BaseLayer, onPicked: (MapStyle.BaseLayer) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 12.dp)) {
        Text("Map style", style = MaterialTheme.typography.titleSmall)
        MapStyle.BaseLayer.entries.forEach { entry ->
            Row(
                modifier =
                    Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).selectable(
                        selected = entry == layer,
                        role = Role.RadioButton,
                        onClick = remember(onPicked, entry) { { onPicked(entry) } },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row takes the click, so the radio button has none of its own.
                RadioButton(selected = entry == layer, onClick = null)
                Text(entry.title)
            }
        }
        Text(
            "${layer.coverage}\n${layer.attribution}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
