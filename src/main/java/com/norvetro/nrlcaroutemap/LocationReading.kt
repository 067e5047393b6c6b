/*
 * Result of one location update: denied, unavailable, or a position.
 */
package com.norvetro.nrlcaroutemap

sealed interface LocationReading {
    data object Denied : LocationReading
    data object Unavailable : LocationReading
    data class Position(val value: GpsPosition) : LocationReading
}
