// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls. There is no native library to load.
package org.maplibre.android

import android.content.Context

object MapLibre {
    fun getInstance(context: Context): MapLibre = this
}
