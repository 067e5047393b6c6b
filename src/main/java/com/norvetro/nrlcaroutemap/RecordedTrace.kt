/*
 * Groups a recording's route, start time, status and message with its position samples, which
 * default to an empty list.
 */
package com.norvetro.nrlcaroutemap

data class RecordedTrace(
    val id: String,
    val route: RecordingRoute,
    val routeName: String,
    val startedMillis: Long,
    val status: TraceStatus,
    val message: String,
    val points: List<RecordedFix> = emptyList(),
)
