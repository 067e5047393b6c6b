/*
 * Handle returned by PlacementClock.after to cancel a scheduled action.
 */
package com.norvetro.nrlcaroutemap

fun interface PlacementCancellation {
    fun cancel()
}
