/*
 * Backs PlacementClock with elapsed realtime and delayed posts on the main looper; each scheduled
 * action returns a cancellation that removes that exact runnable.
 */
package com.norvetro.nrlcaroutemap

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class AndroidPlacementClock : PlacementClock {
    private val handler = Handler(Looper.getMainLooper())

    override fun nowMillis(): Long = SystemClock.elapsedRealtime()

    override fun after(delayMillis: Long, action: () -> Unit): PlacementCancellation {
        val work = Runnable(action)
        // postDelayed returns false when the main looper is quitting, so check throws instead of
        // returning a cancellation for work that will never run.
        check(handler.postDelayed(work, delayMillis))
        return PlacementCancellation { handler.removeCallbacks(work) }
    }
}
