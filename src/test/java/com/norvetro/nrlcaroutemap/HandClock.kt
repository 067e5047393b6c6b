package com.norvetro.nrlcaroutemap

/** A PlacementClock for tests, moved by hand; its timers fire as advance reaches them. */
class HandClock(var now: Long = 1_000L) : PlacementClock {
    private val timers = mutableListOf<Pair<Long, () -> Unit>>()

    override fun nowMillis() = now

    override fun after(delayMillis: Long, action: () -> Unit): PlacementCancellation {
        val timer = now + delayMillis to action
        timers += timer
        return PlacementCancellation { timers -= timer }
    }

    /** Runs the timers due within ms in order, moving the clock with them. */
    fun advance(ms: Long) {
        val end = now + ms
        while (true) {
            val next = timers.filter { it.first <= end }.minByOrNull { it.first } ?: break
            timers -= next
            now = next.first
            next.second()
        }
        now = end
    }
}
