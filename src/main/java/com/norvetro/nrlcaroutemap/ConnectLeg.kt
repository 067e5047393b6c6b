/*
 * Holds one leg of a connection as its start and end latitude and longitude.
 */
package com.norvetro.nrlcaroutemap

data class ConnectLeg(
    val connectionId: String,
    val leg: String,
    val fromLat: Double,
    val fromLng: Double,
    val toLat: Double,
    val toLng: Double,
)
