/*
 * Reports location permission and delivers readings through a cancellable subscription.
 */
package com.norvetro.nrlcaroutemap

interface ForegroundLocationSource {
    fun permission(): LocationPermission
    fun subscribe(receive: (LocationReading) -> Unit): PlacementCancellation
}
