/*
 * Loads a recovery entry's metadata sidecar by id and writes its bytes to the target document Uri
 * through SafIO. It follows the same steps as the main recovery download, but any open error gets
 * one fixed notice, and notices run on Dispatchers.Main.
 */
package com.norvetro.nrlcaroutemap

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecoverySidecarDownloadWriter(
    repo: MapRepository,
    target: MapFileStore.RecoveryEntry,
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
) {
    when (val r = repo.openRecoverySidecar(target.id)) {
        is MapFileStore.StoreResult.Err -> withContext(Dispatchers.Main) {
            // The Err value is not inspected here, so every open failure shows the same text.
            RecoverySidecarUnavailableNotice(message)
        }
        is MapFileStore.StoreResult.Ok ->
            if (!SafIO.writeBytes(context, uri, r.value)) {
                // A true result from writeBytes skips this, leaving message as it was.
                withContext(Dispatchers.Main) {
                    RecoverySidecarDownloadFailedNotice(message)
                }
            }
    }
}
