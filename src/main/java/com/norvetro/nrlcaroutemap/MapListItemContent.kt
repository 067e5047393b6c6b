/*
 * Draws one map list row for a lazy list index by looking up its entry and giving MapRow open,
 * rename and delete actions built from it.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.norvetro.nrlcaroutemap.core.MapFileStore

class MapListItemContent(
    private val items: List<MapFileStore.Entry>,
    private val onOpenMap: (MapFileStore.Entry) -> Unit,
    private val renameTarget: MutableState<MapFileStore.Entry?>,
    private val deleteTarget: MutableState<MapFileStore.Entry?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val entry = items[index]
        // Each action is remembered against the entry, so it is rebuilt only when the entry at
        // this index changes.
        MapRow(
            entry,
            remember(onOpenMap, entry) { { onOpenMap(entry) } },
            remember(entry) { renameAction(entry, renameTarget) },
            remember(entry) { deleteAction(entry, deleteTarget) })
    }
}
