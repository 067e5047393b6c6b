/*
 * Deletes a recovery entry by its id, then hands the result to handleDeleteRecoveryResult on the
 * main dispatcher to update UI state.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRecoveryEntry(
    repository: MapRepository,
    target: MapFileStore.RecoveryEntry,
    deleteRecoveryTarget: MutableState<MapFileStore.RecoveryEntry?>,
    refreshController: MapRepository.RefreshController,
    message: MutableState<String?>
) {
    // This call runs on whatever dispatcher the caller uses; only the result handling switches to
    // main.
    val r = repository.deleteRecovery(target.id)
    // The result updates UI state, so it is handled on the main thread.
    withContext(Dispatchers.Main) {
        handleDeleteRecoveryResult(r, repository, deleteRecoveryTarget, refreshController, message)
    }
}
