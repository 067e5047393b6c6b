package com.norvetro.nrlcaroutemap

/**
 * Handle returned by PlacementClock.after for a delayed placement action.
 */
interface PlacementCancellation {
    fun cancel()
}
