package com.norvetro.nrlcaroutemap.core

/**
 * mailbox → park point → front door, chosen in that order.
 * Pure: the screen syncs pins in, taps route here.
 */
class ConnectSession(pins: List<PortablePin>) {

    data class Draft(val mailboxId: String, val parkId: String, val frontId: String)

    enum class Step { MAILBOX, PARK, FRONT }

    sealed interface Tap {
        data object Unknown : Tap
        /** Pin already chosen this session — no-op. */
        data object Duplicate : Tap
        data class Advanced(val step: Step) : Tap
        data class Completed(val draft: Draft) : Tap
        /** Wrong kind of pin for the current step — e.g. a mailbox tap at PARK. */
        data class Rejected(val want: Step, val have: PinKind) : Tap
    }

    /**
     * Keys are lowercased so taps and synced ids match regardless of case; if two pins differ only
     * by case, the later one in the list wins.
     */
    private var pinsById = pins.associateBy { it.id.lowercase() }
    private var mailboxId: String? = null
    private var parkId: String? = null

    /**
     * Derived from the two ids. parkId is only set after mailboxId, so a park without a mailbox
     * never occurs.
     */
    val step: Step
        get() = when {
            mailboxId == null -> Step.MAILBOX
            parkId == null -> Step.PARK
            else -> Step.FRONT
        }

    val isActive: Boolean get() = mailboxId != null || parkId != null

    fun chosenIds(): List<String> = listOfNotNull(mailboxId, parkId)

    fun cancel() {
        mailboxId = null
        parkId = null
    }

    /** Keeps chosen ids that still have their role in the new pins; drops the rest. */
    fun syncPins(pins: List<PortablePin>) {
        pinsById = pins.associateBy { it.id.lowercase() }
        // If the mailbox is gone or no longer a MAILBOX, the park is dropped too, because a park
        // only means something after a mailbox.
        val mailboxKind = mailboxId?.let { pinsById[it.lowercase()]?.kind }
        if (mailboxKind != PinKind.MAILBOX) {
            mailboxId = null
            parkId = null
            return
        }
        val parkKind = parkId?.let { pinsById[it.lowercase()]?.kind }
        if (parkKind != PinKind.PARK_POINT) parkId = null
    }

    fun tap(pinId: String): Tap {
        val pin = pinsById[pinId.lowercase()] ?: return Tap.Unknown
        val mb = mailboxId
        if (mb == null) {
            if (pin.kind != PinKind.MAILBOX) return Tap.Rejected(Step.MAILBOX, pin.kind)
            // Stores the pin's own id casing, not the tapped string.
            mailboxId = pin.id
            return Tap.Advanced(Step.PARK)
        }
        // Checked before the kind test, so tapping the chosen mailbox again at PARK gives
        // Duplicate, not Rejected.
        if (pin.id.equals(mb, ignoreCase = true)) return Tap.Duplicate
        val park = parkId
        if (park == null) {
            if (pin.kind != PinKind.PARK_POINT) return Tap.Rejected(Step.PARK, pin.kind)
            parkId = pin.id
            return Tap.Advanced(Step.FRONT)
        }
        if (pin.id.equals(park, ignoreCase = true)) return Tap.Duplicate
        if (pin.kind != PinKind.FRONT_DOOR) return Tap.Rejected(Step.FRONT, pin.kind)
        val draft = Draft(mailboxId = mb, parkId = park, frontId = pin.id)
        // Resets so the next tap starts again at MAILBOX.
        cancel()
        return Tap.Completed(draft)
    }
}
