/*
 * Levels of location access: none, coarse only, or fine.
 */
package com.norvetro.nrlcaroutemap

enum class LocationPermission { NONE, APPROXIMATE, PRECISE }
