/*
 * Storage boundary for recorded traces: read the catalog, commit one trace, delete by id, each
 * able to throw IOException.
 */
package com.norvetro.nrlcaroutemap

import java.io.IOException
import java.security.NoSuchAlgorithmException

internal interface RecordingPersistence {
    @Throws(IOException::class)
    fun catalog(): TraceCatalog

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun commit(trace: RecordedTrace)

    @Throws(IOException::class)
    fun delete(id: String)
}
