/*
 * Builds a callback that opens the given entry by passing its id.
 */
package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.MapFileStore

internal fun openMapAction(
    onOpenMap: (String) -> Unit,
    entry: MapFileStore.Entry
): () -> Unit {
    return { onOpenMap(entry.id) }
}
