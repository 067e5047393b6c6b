/*
 * Shows a failed recovery download by casting the result to its error case and storing the
 * repository's message for it.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState

import com.norvetro.nrlcaroutemap.core.MapFileStore

fun RecoveryDownloadErrorNotice(
    repo: MapRepository,
    result: MapFileStore.StoreResult<ByteArray>,
    message: MutableState<String?>,
) {
    // Callers must pass only an Err; an Ok result makes this cast throw ClassCastException.
    val fail = result as MapFileStore.StoreResult.Err
    message.value = repo.userMessage(fail.error)
}
