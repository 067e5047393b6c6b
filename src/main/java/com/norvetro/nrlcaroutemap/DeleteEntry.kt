package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteEntry(
    repository: MapRepository,
    target: MapFileStore.Entry,
    deleteTarget: MutableState<MapFileStore.Entry?>,
    refreshController: MapRepository.RefreshController,
    message: MutableState<String?>
) {
    // The store is called on the caller's dispatcher with only the entry's id. Only handling the
    // result switches to Main.
    val r = repository.delete(target.id)
    // The result updates UI state, so it is handled on the main thread.
    withContext(Dispatchers.Main) {
        handleDeleteResult(r, repository, deleteTarget, refreshController, message)
    }
}
