/*
 * Holds one recorded position sample: coordinates, accuracy, elapsed and wall-clock times, and a
 * segment number.
 */
package com.norvetro.nrlcaroutemap

data class RecordedFix(
    val lat: Double,
    val lng: Double,
    val accuracy: Double,
    val elapsedMillis: Long,
    val wallMillis: Long,
    val segment: Int,
)
