/*
 * Pin kinds paired with the strings used to read and write them.
 */
package com.norvetro.nrlcaroutemap.core

enum class PinKind(val wire: String) {
    MAILBOX("mailbox"),
    PARK_POINT("park-point"),
    FRONT_DOOR("front-door");

    companion object {
        /**
         * Needs an exact wire-string match; null, unknown or non-string input yields null.
         */
        fun fromWire(wire: Any?): PinKind? = entries.firstOrNull { it.wire == wire }
    }
}
