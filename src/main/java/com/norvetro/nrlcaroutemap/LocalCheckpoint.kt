/*
 * Stores small byte blobs as name.bin files in one directory, each capped at MAX_BYTES, with the
 * write path refusing a 129th entry. Every operation goes through root(), which rejects symbolic
 * links on the path and creates the directory, and file(), which restricts names to a fixed
 * pattern. write stages the bytes in a synced temporary file and moves it over the target
 * atomically, so a reader sees either the old content or the new content.
 */
package com.norvetro.nrlcaroutemap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption.READ

class LocalCheckpoint(private val directory: File) {
    // Refuses any symbolic link along the storage path before creating it.
    private fun root(): File {
        // Normalizing first removes . and .. segments, so the link check below walks the real
        // components.
        val current = directory.absoluteFile.toPath().normalize()
        var checked = requireNotNull(current.root)
        // Each prefix is checked from the filesystem root down, for example /a and then /a/b, so a
        // link at any level fails and not only at the leaf.
        for (part in current) {
            checked = checked.resolve(part)
            require(!Files.isSymbolicLink(checked)) { "Local storage path is a link" }
        }
        Files.createDirectories(current)
        require(Files.isDirectory(current, NOFOLLOW_LINKS))
        return current.toFile()
    }

    private fun file(name: String): File {
        // Names may hold only 1 to 80 letters, digits or hyphens, so a name cannot add separators
        // or dots and escape the directory.
        require(Regex("[a-zA-Z0-9-]{1,80}").matches(name))
        return File(root(), "$name.bin").also { require(!Files.isSymbolicLink(it.toPath())) }
    }

    fun names(): List<String> {
        val files = root().listFiles() ?: throw IllegalStateException("Local storage unavailable")
        // The count includes leftover .tmp files as well as .bin files, because filtering happens
        // only afterwards.
        require(files.size <= 128) { "Local storage has too many files; nothing was removed" }
        return files.filter { it.name.endsWith(".bin") }.map { it.name.removeSuffix(".bin") }
    }

    fun read(name: String): ByteArray? {
        val target = file(name)
        if (!Files.exists(target.toPath(), NOFOLLOW_LINKS)) {
            return null
        }
        require(Files.isRegularFile(target.toPath(), NOFOLLOW_LINKS) &&
            target.length() <= MAX_BYTES)
        return Files.newByteChannel(target.toPath(), setOf(READ, NOFOLLOW_LINKS)).use { channel ->
            val output = ByteArrayOutputStream()
            val buffer = ByteBuffer.allocate(8192)
            while (channel.read(buffer) != -1) {
                buffer.flip()
                ByteArray(buffer.remaining()).also { buffer.get(it); output.write(it) }
                buffer.clear()
                // The cap is checked after each chunk, so a file that grows past 1,048,576 bytes
                // after the length check still fails.
                require(output.size() <= MAX_BYTES)
            }
            output.toByteArray()
        }
    }

    fun write(name: String, bytes: ByteArray) {
        require(bytes.size <= MAX_BYTES)
        val target = file(name)
        // A free slot is needed even when overwriting an existing name, and the temp file created
        // next can bring the count to 128.
        require((root().listFiles()?.size ?: error("Local storage unavailable")) < 128) {
            "Checkpoint directory full; existing files retained"
        }
        val temp = Files.createTempFile(root().toPath(), ".checkpoint-", ".tmp")
        try {
            // The data is synced to disk before the move, so the rename publishes content that has
            // already been flushed.
            FileOutputStream(temp.toFile()).use { it.write(bytes); it.fd.sync() }
            beforeReplace?.invoke()
            Files.move(temp, target.toPath(), ATOMIC_MOVE, REPLACE_EXISTING)
        } catch (error: Throwable) {
            try {
                Files.deleteIfExists(temp)
            } catch (cleanup: Exception) {
            }
            throw error
        }
    }

    fun delete(name: String) {
        Files.delete(file(name).toPath())
    }

    /**
     * Runs after the staged file is synced and before it replaces the target.
     */
    internal var beforeReplace: (() -> Unit)? = null

    companion object {
        const val MAX_BYTES = 1024 * 1024
    }
}
