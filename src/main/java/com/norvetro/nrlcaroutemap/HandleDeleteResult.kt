/*
 * Applies a delete result from deleteEntry: Ok clears deleteTarget and then calls refresh, while
 * Err leaves deleteTarget set and stores the repository's text for the error in message.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore

internal suspend fun handleDeleteResult(
    result: MapFileStore.StoreResult<Unit>,
    repository: MapRepository,
    deleteTarget: MutableState<MapFileStore.Entry?>,
    refreshController: MapRepository.RefreshController,
    message: MutableState<String?>
) {
    when (result) {
        is MapFileStore.StoreResult.Ok -> {
            // Clearing it ends the pending delete.
            deleteTarget.value = null
            refresh(refreshController)
        }

        is MapFileStore.StoreResult.Err -> {
            message.value = repository.userMessage(result.error)
        }
    }
}
