/*
 * Optional map viewpoint; validate range-checks its lat, lng and any non-null zoom.
 */
package com.norvetro.nrlcaroutemap.core

data class PortableView(
    val lat: Double,
    val lng: Double,
    val zoom: Int? = null,
)
