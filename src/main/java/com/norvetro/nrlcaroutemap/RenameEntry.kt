/*
 * Renames an entry through the repository, then handles the result on the main dispatcher through
 * handleRenameResult.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameEntry(
    repository: MapRepository,
    target: MapFileStore.Entry,
    name: MutableState<String>,
    renameTarget: MutableState<MapFileStore.Entry?>,
    refreshController: MapRepository.RefreshController,
    message: MutableState<String?>
) {
    // name.value is read once here, so later edits to it do not change this rename.
    val r = repository.rename(target.id, name.value)
    // The result updates UI state, so it is handled on the main thread.
    withContext(Dispatchers.Main) {
        handleRenameResult(r, repository, renameTarget, refreshController, message)
    }
}
