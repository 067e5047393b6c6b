/*
 * Applies a rename result from renameEntry, and the renamed PortableMap carried by Ok goes unused.
 * Ok clears renameTarget and then calls refresh, while Err leaves renameTarget set and shows the
 * repository's text for the error.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore
import com.norvetro.nrlcaroutemap.core.PortableMap

internal suspend fun handleRenameResult(
    result: MapFileStore.StoreResult<PortableMap>,
    repository: MapRepository,
    renameTarget: MutableState<MapFileStore.Entry?>,
    refreshController: MapRepository.RefreshController,
    message: MutableState<String?>
) {
    when (result) {
        is MapFileStore.StoreResult.Ok -> {
            renameTarget.value = null
            refresh(refreshController)
        }

        is MapFileStore.StoreResult.Err -> {
            message.value = repository.userMessage(result.error)
        }
    }
}
