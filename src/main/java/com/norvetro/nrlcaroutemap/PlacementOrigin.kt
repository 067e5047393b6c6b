/*
 * Tags where a pin placement came from; three plain values.
 */
package com.norvetro.nrlcaroutemap

enum class PlacementOrigin {
    MAP,
    GPS,
    SELECTOR_DROP,
}
