package com.norvetro.nrlcaroutemap

/** Route identity paired with an epoch. */
data class RecordingRoute(val mapId: String, val epoch: Long)
