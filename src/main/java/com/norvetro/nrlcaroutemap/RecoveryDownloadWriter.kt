/*
 * Loads a recovery entry's bytes from the repository by its id and writes them to the target
 * document Uri through SafIO. An open error goes to RecoveryDownloadErrorNotice and a failed write
 * goes to the failure notice, both switched onto Dispatchers.Main.
 */
package com.norvetro.nrlcaroutemap

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norvetro.nrlcaroutemap.core.MapFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecoveryDownloadWriter(
    repo: MapRepository,
    target: MapFileStore.RecoveryEntry,
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
) {
    when (val r = repo.openRecovery(target.id)) {
        // Failures are reported on the main thread.
        is MapFileStore.StoreResult.Err -> withContext(Dispatchers.Main) {
            RecoveryDownloadErrorNotice(repo, r, message)
        }
        is MapFileStore.StoreResult.Ok ->
            if (!SafIO.writeBytes(context, uri, r.value)) {
                // A successful write sets no message, so message keeps its earlier value.
                withContext(Dispatchers.Main) { RecoveryDownloadFailedNotice(message) }
            }
    }
}
