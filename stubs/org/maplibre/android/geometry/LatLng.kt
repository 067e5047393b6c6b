// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
