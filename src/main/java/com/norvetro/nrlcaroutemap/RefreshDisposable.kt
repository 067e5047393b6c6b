package com.norvetro.nrlcaroutemap

import androidx.compose.runtime.DisposableEffectResult

// Disposes the refresh controller when the effect leaves the composition.
class RefreshDisposable(private val refreshController: MapRepository.RefreshController) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        refreshController.dispose()
    }
}
