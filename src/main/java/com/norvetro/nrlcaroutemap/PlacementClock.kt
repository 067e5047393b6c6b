package com.norvetro.nrlcaroutemap

/**
 * Clock and scheduler used for pin placement timing.
 */
interface PlacementClock {
    fun nowMillis(): Long
    /**
     * Schedules action after delayMillis and returns a handle that can cancel it.
     */
    fun after(delayMillis: Long, action: () -> Unit): PlacementCancellation
}
