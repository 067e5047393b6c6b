package com.norvetro.nrlcaroutemap

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.norvetro.nrlcaroutemap.core.MapFileStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a picked document through SAF, imports it via the repository with a report of
 * dropped pins, and applies the result on Main before any Compose state is touched.
 */
suspend fun importFromUri(
    context: Context,
    uri: Uri,
    repo: MapRepository,
    pendingRefused: MutableState<Pair<ByteArray, String>?>,
    refreshController: MapRepository.RefreshController,
    setMessage: (String) -> Unit,
    onOpenMap: (String) -> Unit,
) {
    // The read also reports the declared total size, which is handed on to the importer.
    val payload = SafIO.readBytesSuspend(context, uri)
    // An unreadable file returns before any import, so held refused bytes and the list stay as
    // they were.
    if (payload == null) {
        withContext(Dispatchers.Main) { setMessage("Could not read that file — nothing changed.") }
        return
    }
    val result = repo.importBytesWithReport(
        payload.bytes,
        payload.displayName,
        payload.totalBytes
    )
    withContext(Dispatchers.Main) {
        when (result) {
            is MapFileStore.StoreResult.Ok -> {
                // A successful import drops any bytes held from an earlier refusal.
                pendingRefused.value = null
                // Summarise pins left out of a partial import (at most three listed).
                if (result.value.dropped.isNotEmpty()) {
                    val droppedList = result.value.dropped
                    setMessage(
                        "Imported with ${droppedList.size} damaged pin(s) left out — " +
                            droppedList.take(3).joinToString("; ") { dp -> "pin ${dp.index}: ${dp.reason}" }
                    )
                }
                refresh(refreshController)
                onOpenMap(result.value.doc.id)
            }

            is MapFileStore.StoreResult.Err -> {
                // A refusal that staged a recovery copy carries its id; the raw bytes are
                // only held when no recovery copy was staged.
                val isStagedRefusal =
                    (result.error is MapFileStore.StoreError.Invalid &&
                        result.error.recoveryId != null) ||
                        (result.error is MapFileStore.StoreError.Oversized &&
                            result.error.recoveryId != null)
                // A staged refusal holds nothing; any other error keeps the raw bytes and display
                // name.
                pendingRefused.value = if (isStagedRefusal) {
                    null
                } else {
                    Pair(payload.bytes, payload.displayName ?: "map")
                }
                setMessage(repo.userMessage(result.error))
                // The list is refreshed after a refusal as well as after a success.
                refresh(refreshController)
            }
        }
    }
}
