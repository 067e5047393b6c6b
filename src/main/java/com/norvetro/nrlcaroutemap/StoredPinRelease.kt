package com.norvetro.nrlcaroutemap

/**
 * How a held pin is let go: the release point is projected only when the drag was not
 * cancelled, and a point that projects is committed; anything else aborts the drag.
 */
internal object StoredPinRelease {
    fun finish(
        cancelled: Boolean,
        project: () -> PlacementCoordinate?,
        commit: (PlacementCoordinate) -> Unit,
        abort: () -> Unit,
    ) {
        val coordinate = if (cancelled) null else project()
        if (coordinate != null) commit(coordinate) else abort()
    }
}
