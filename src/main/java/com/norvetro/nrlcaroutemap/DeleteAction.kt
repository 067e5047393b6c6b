/*
 * Builds a click callback that marks the given entry as the one awaiting deletion.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore

internal fun deleteAction(
    entry: MapFileStore.Entry,
    deleteTarget: MutableState<MapFileStore.Entry?>
): () -> Unit {
    return { deleteTarget.value = entry }
}
