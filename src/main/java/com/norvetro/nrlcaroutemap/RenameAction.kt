/*
 * Builds a click callback that marks the given entry as the rename target.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore

internal fun renameAction(
    entry: MapFileStore.Entry,
    renameTarget: MutableState<MapFileStore.Entry?>
): () -> Unit {
    return { renameTarget.value = entry }
}
