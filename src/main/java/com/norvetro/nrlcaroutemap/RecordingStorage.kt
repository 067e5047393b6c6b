package com.norvetro.nrlcaroutemap

/** Group recorded fixes by segment, in order of first appearance. */
fun recordedSegments(points: List<RecordedFix>): List<List<RecordedFix>> =
    points.groupBy { it.segment }.values.toList()
