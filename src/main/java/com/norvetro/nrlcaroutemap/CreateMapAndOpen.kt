package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState

import com.norvetro.nrlcaroutemap.core.MapFileStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a map from the typed name and opens it. The store create runs on the calling
 * dispatcher; the result is applied on Main, where the Compose state is updated.
 */
suspend fun createMapAndOpen(
    repo: MapRepository,
    name: MutableState<String>,
    onOpenMap: (String) -> Unit,
    showCreate: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // The create runs on the caller's dispatcher; only the result handling below switches to Main.
    val r = repo.create(name.value)
    withContext(Dispatchers.Main) {
        when (r) {
            is MapFileStore.StoreResult.Ok -> {
                // The create dialog closes only on success; on error it stays open with the typed
                // name kept.
                showCreate.value = false
                onOpenMap(r.value.id)
            }

            is MapFileStore.StoreResult.Err -> message.value = repo.userMessage(r.error)
        }
    }
}
