package com.norvetro.nrlcaroutemap

import java.util.UUID

/**
 * Foreground-bound, route-safe recording start. A pending ticket is honored only if still foreground, still unexpired, and still naming the current route.
 */
class RecordingStartGate(
    private val foreground: () -> Boolean,
    private val now: () -> Long,
) {
    data class Ticket(val nonce: String, val route: RecordingRoute, val expires: Long)

    private var pending: Ticket? = null

    /** Forget any pending ticket. */
    fun leaveForeground() {
        pending = null
    }

    /** Issue a ticket only in foreground; null means refuse. The new ticket replaces any pending one. */
    fun request(route: RecordingRoute): Ticket? {
        if (!foreground()) return null
        val ticket = Ticket(UUID.randomUUID().toString(), route, now() + TIMEOUT_MS)
        pending = ticket
        return ticket
    }

    fun cancel(nonce: String) {
        if (pending?.nonce == nonce) pending = null
    }

    /** Validate and consume the token; null on expiry, foreground loss, or route change. */
    fun consume(nonce: String?, current: RecordingRoute?): Ticket? {
        val ticket = pending ?: return null
        // A wrong or null nonce returns early and keeps the pending ticket for its holder.
        if (nonce != ticket.nonce) return null
        // Cleared before the checks, so a matching nonce works once even if validation fails;
        // retrying needs a new request.
        pending = null
        // Expiry is strict: issued at 5_000, a ticket passes at 14_999 and fails at 15_000.
        return ticket.takeIf { foreground() && now() < it.expires && current == it.route }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000L
    }
}
