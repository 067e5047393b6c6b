package com.norvetro.nrlcaroutemap

import androidx.annotation.DrawableRes
import com.norvetro.nrlcaroutemap.core.PinKind
import com.norvetro.nrlcaroutemap.core.PortablePin

/** The marker glyph of each kind, the same image the map draws for its pins. */
@DrawableRes
fun pinArtwork(kind: PinKind): Int = when (kind) {
    PinKind.MAILBOX -> R.drawable.ic_pin_mailbox
    PinKind.PARK_POINT -> R.drawable.ic_pin_park
    PinKind.FRONT_DOOR -> R.drawable.ic_pin_door
}

/** The word for each kind in the picker, the pin list and the connection rows. */
internal fun pinKindWord(kind: PinKind): String = when (kind) {
    PinKind.MAILBOX -> "Mailbox"
    PinKind.PARK_POINT -> "Park point"
    PinKind.FRONT_DOOR -> "Front door"
}

/** Kind and label, as the pin list and the connection rows name a pin: Mailbox “12 Oak St”. */
internal fun pinTitle(pin: PortablePin): String =
    pinKindWord(pin.kind) + (pin.label?.takeIf { it.isNotBlank() }?.let { " “$it”" } ?: "")
