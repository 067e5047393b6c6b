package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState

// Shown when the recovery entry's metadata sidecar could not be opened.
internal suspend fun RecoverySidecarUnavailableNotice(message: MutableState<String?>) {
    // RecoverySidecarDownloadWriter sets this on the main thread for any open error.
    message.value = "Metadata sidecar unavailable — nothing was written."
}
