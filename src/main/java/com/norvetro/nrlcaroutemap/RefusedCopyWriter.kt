/*
 * Writes the bytes held in pending to the chosen document Uri, and sets a save-failed notice on
 * Dispatchers.Main when SafIO reports failure.
 */
package com.norvetro.nrlcaroutemap

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RefusedCopyWriter(
    context: Context,
    uri: Uri,
    pending: Pair<ByteArray, String>,
    message: MutableState<String?>,
) {
    // Only pending.first is written, and success leaves message unchanged.
    if (!SafIO.writeBytes(context, uri, pending.first)) {
        // Report the failed save on the main thread.
        withContext(Dispatchers.Main) { RefusedCopySaveFailedNotice(message) }
    }
}
