/*
 * Puts the fixed sidecar-write failure text into the message state.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState

internal suspend fun RecoverySidecarDownloadFailedNotice(message: MutableState<String?>) {
    message.value = "Download failed — nothing was written."
}
