/*
 * Latitude/longitude pair; project returns one only after PortableV1 validity checks.
 */
package com.norvetro.nrlcaroutemap

data class PlacementCoordinate(val lat: Double, val lng: Double)
