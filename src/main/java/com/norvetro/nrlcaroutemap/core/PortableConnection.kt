/*
 * Groups mailbox, park and front strings with an optional box number that defaults to null.
 */
package com.norvetro.nrlcaroutemap.core

data class PortableConnection(
    val id: String,
    val mailbox: String,
    val park: String,
    val front: String,
    val boxNumber: String? = null,
)
