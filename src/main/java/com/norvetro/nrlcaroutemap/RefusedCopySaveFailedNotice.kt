/*
 * Puts the fixed save-failure text into the caller's message state.
 */
package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.MutableState

internal suspend fun RefusedCopySaveFailedNotice(message: MutableState<String?>) {
    message.value = "Save failed — nothing was written."
}
