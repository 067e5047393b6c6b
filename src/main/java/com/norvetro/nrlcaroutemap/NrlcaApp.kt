/*
 * Application holding the map repository, recording controller and recording start gate, each
 * built lazily once per process. Repo and recordings reach each other only inside lambdas, so
 * building one does not build the other.
 */
package com.norvetro.nrlcaroutemap

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File

/**
 * Process-lifetime singletons, created lazily on first use.
 */
class NrlcaApp : Application() {
    val repo: MapRepository by lazy {
        MapRepository(File(filesDir, "maps")).apply {
            // Route changes are always forwarded to the recordings on the main thread.
            onRecordingRouteChanged = {
                if (Looper.myLooper() == Looper.getMainLooper()) recordings.routeChanged()
                else Handler(Looper.getMainLooper()).post { recordings.routeChanged() }
            }
        }
    }
    /**
     * Read through a lambda, so the gate sees the current value at each check.
     */
    var recordingActivityResumed: Boolean = false
    val recordingStartGate by lazy {
        RecordingStartGate(
            { recordingActivityResumed },
            { SystemClock.elapsedRealtime() },
        )
    }

    /**
     * Its route lambda asks repo, which builds repo if it does not exist yet.
     */
    internal val recordings: RecordingController by lazy {
        RecordingController(
            TraceFileStore(File(filesDir, "recordings")),
            LocationTracker(this),
            AndroidPlacementClock(),
            { System.currentTimeMillis() },
            { repo.recordingRouteCurrent(it) },
        )
    }
}
