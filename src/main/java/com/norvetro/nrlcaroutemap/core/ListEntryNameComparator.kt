/*
 * Orders entries by lowercased name, so names differing only in case compare equal.
 */
package com.norvetro.nrlcaroutemap.core

class ListEntryNameComparator : Comparator<MapFileStore.Entry> {
    override fun compare(a: MapFileStore.Entry, b: MapFileStore.Entry): Int =
        a.name.lowercase().compareTo(b.name.lowercase())
}
