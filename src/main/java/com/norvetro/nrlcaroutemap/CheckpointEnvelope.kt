/*
 * Wraps checkpoint bodies in a versioned, checksummed envelope. pack writes a magic string,
 * version 1 and the body, then appends a SHA-256 digest of those bytes. unpack checks size,
 * digest, magic and version before running the body reader, and rejects any unread trailing bytes.
 */
package com.norvetro.nrlcaroutemap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

object CheckpointEnvelope {
    fun pack(magic: String, body: (DataOutputStream) -> Unit): ByteArray {
        val raw = ByteArrayOutputStream()
        DataOutputStream(raw).use { out ->
            out.writeUTF(magic)
            out.writeInt(1)
            body(out)
        }
        val payload = raw.toByteArray()
        return payload + MessageDigest.getInstance("SHA-256").digest(payload)
    }

    fun <T> unpack(raw: ByteArray, magic: String, body: (DataInputStream) -> T): T {
        // Inputs that are too short or too large fail with IllegalArgumentException before any
        // hashing.
        require(raw.size in 40..LocalCheckpoint.MAX_BYTES)
        val payload = raw.copyOfRange(0, raw.size - 32)
        val digest = raw.copyOfRange(raw.size - 32, raw.size)
        // MessageDigest.isEqual compares the stored and recomputed digests; any altered byte in
        // the payload or digest throws here.
        require(MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(payload)))
        return DataInputStream(ByteArrayInputStream(payload)).use { input ->
            require(input.readUTF() == magic && input.readInt() == 1) { "Unsupported local checkpoint" }
            val value = body(input)
            require(input.available() == 0) { "Unexpected checkpoint tail" }
            value
        }
    }
}
