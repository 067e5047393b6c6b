/*
 * Puts a fixed download-failure text into the caller's message state.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState

internal suspend fun RecoveryDownloadFailedNotice(message: MutableState<String?>) {
    message.value = "Download failed — nothing was written."
}
