/*
 * Applies a recovery-delete result: success clears the pending target and then calls refresh,
 * while failure keeps the target set and shows the repository's text for the error.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore

internal suspend fun handleDeleteRecoveryResult(
    result: MapFileStore.StoreResult<Unit>,
    repository: MapRepository,
    deleteRecoveryTarget: MutableState<MapFileStore.RecoveryEntry?>,
    refreshController: MapRepository.RefreshController,
    message: MutableState<String?>
) {
    when (result) {
        is MapFileStore.StoreResult.Ok -> {
            deleteRecoveryTarget.value = null
            refresh(refreshController)
        }

        is MapFileStore.StoreResult.Err -> {
            // deleteRecoveryTarget is left unchanged on failure.
            message.value = repository.userMessage(result.error)
        }
    }
}
