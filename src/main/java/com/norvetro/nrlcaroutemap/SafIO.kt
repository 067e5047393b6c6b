package com.norvetro.nrlcaroutemap

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.provider.OpenableColumns
import java.io.Closeable
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.isActive

/**
 * Reads and writes documents through content URIs. Reads keep at most maxBytes + 1 bytes in
 * memory, and cancellation can stop them at several points.
 */
object SafIO {
    /**
     * Abstraction over the content resolver calls used by [readBytesWithAdapter].
     */
    interface ResolverAdapter {
        fun query(
            uri: Uri?,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            sortOrder: String?,
            cancellationSignal: CancellationSignalAdapter?
        ): CursorAdapter?

        fun openInputStream(uri: Uri?): java.io.InputStream?
    }

    /**
     * Minimal cancellation abstraction matching the subset of Android [android.os.CancellationSignal]
     * used by this object.
     */
    interface CancellationSignalAdapter {
        fun isCanceled(): Boolean
        fun cancel()
        /**
         * Register a cancellation listener; passing null registers none.
         */
        fun setOnCancelListener(listener: (() -> Unit)?)
    }

    /**
     * [CancellationSignalAdapter] backed by an Android [android.os.CancellationSignal].
     */
    class AndroidCancellationSignal(
        val rawSignal: CancellationSignal = CancellationSignal()
    ) : CancellationSignalAdapter {
        override fun isCanceled(): Boolean = rawSignal.isCanceled
        override fun cancel() {
            rawSignal.cancel()
        }
        /**
         * The listener runs on the thread that cancels the signal, or immediately if the signal
         * is already canceled. A null listener installs a listener that does nothing.
         */
        override fun setOnCancelListener(listener: (() -> Unit)?) {
            // A wrapper lambda is always installed, so passing null replaces an earlier listener
            // with one that does nothing.
            rawSignal.setOnCancelListener { listener?.invoke() }
        }
    }

    /**
     * [ResolverAdapter] backed by the context's [android.content.ContentResolver].
     *
     * A null URI yields null from both methods.
     */
    class DefaultResolverAdapter(private val context: Context) : ResolverAdapter {
        override fun query(
            uri: Uri?,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            sortOrder: String?,
            cancellationSignal: CancellationSignalAdapter?
        ): CursorAdapter? {
            if (uri == null) return null
            // Only AndroidCancellationSignal reaches the provider. Any other adapter yields a null
            // platform signal, so such a query can't be interrupted and cancellation is only seen
            // by the checks between steps.
            val androidSignal = (cancellationSignal as? AndroidCancellationSignal)?.rawSignal
            val rawCursor = context.contentResolver.query(
                uri, projection, selection, selectionArgs, sortOrder, androidSignal
            ) ?: return null
            return object : CursorAdapter {
                override fun moveToFirst() = rawCursor.moveToFirst()
                override fun getColumnIndex(columnName: String) = rawCursor.getColumnIndex(columnName)
                override fun isNull(columnIndex: Int) = rawCursor.isNull(columnIndex)
                override fun getString(columnIndex: Int) = rawCursor.getString(columnIndex)
                override fun getLong(columnIndex: Int) = rawCursor.getLong(columnIndex)
                override fun close() = rawCursor.close()
            }
        }

        override fun openInputStream(uri: Uri?): java.io.InputStream? {
            if (uri == null) return null
            return context.contentResolver.openInputStream(uri)
        }
    }

    /**
     * Minimal cursor contract required by [SafIO.readBytesWithAdapter].
     *
     * Provides only what is needed to extract display name and size. Callers must [close] it.
     */
    interface CursorAdapter : Closeable {
        fun moveToFirst(): Boolean
        fun getColumnIndex(columnName: String): Int
        fun isNull(columnIndex: Int): Boolean
        fun getString(columnIndex: Int): String?
        fun getLong(columnIndex: Int): Long
    }

    /**
     * Reads up to `maxBytes + 1` bytes from [uri] into memory, together with the display name
     * and size reported by the resolver.
     *
     * Returns null when the read is canceled or the stream cannot be opened or read.
     */
    fun readBytesWithAdapter(
        adapter: ResolverAdapter,
        uri: Uri?,
        maxBytes: Long = 8L * 1024 * 1024,
        cancellationSignal: CancellationSignalAdapter? = null,
        isCancelled: (() -> Boolean)? = null
    ): ReadBytes? {
        // A cancel seen only through isCancelled is copied into the signal, so both sources agree
        // afterwards.
        if (isCancelled?.invoke() == true || cancellationSignal?.isCanceled() == true) {
            cancellationSignal?.cancel()
            return null
        }
        var declaredSize: Long? = null
        var displayName: String? = null
        try {
            // Query may return no row if document is missing. Best-effort metadata.
            val cursor = adapter.query(uri, null, null, null, null, cancellationSignal)
            cursor?.use {
                if (it.moveToFirst()) {
                    // getColumnIndex returns -1 for an absent column, and the index checks skip
                    // such columns.
                    val nameIdx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0 && !it.isNull(nameIdx)) displayName = it.getString(nameIdx)
                    val sizeIdx = it.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIdx >= 0 && !it.isNull(sizeIdx)) {
                        val sz = it.getLong(sizeIdx)
                        // A negative size is ignored, so declaredSize stays null rather than
                        // holding a bogus value.
                        if (sz >= 0) declaredSize = sz
                    }
                }
            }
        } catch (e: Exception) {
            // Metadata is best-effort: coroutine cancellation propagates, a canceled query
            // ends the read with null, and other query failures are ignored.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // A canceled query ends the read here without opening the stream.
            if (e is android.os.OperationCanceledException) return null
        }
        if (isCancelled?.invoke() == true || cancellationSignal?.isCanceled() == true) {
            cancellationSignal?.cancel()
            return null
        }
        return try {
            // A null stream returns null from the whole function.
            val ins = adapter.openInputStream(uri) ?: return null
            ins.use {
                readStream(
                    ins,
                    maxBytes,
                    declaredSize,
                    displayName,
                    cancellationSignal,
                    isCancelled
                )
            }
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it is not turned into an ordinary null result.
            if (e is kotlinx.coroutines.CancellationException) throw e
            null
        }
    }

    fun readBytes(
        context: Context,
        uri: Uri,
        maxBytes: Long = 8L * 1024 * 1024,
        cancellationSignal: android.os.CancellationSignal? = null,
        isCancelled: (() -> Boolean)? = null
    ): ReadBytes? {
        return readBytesWithAdapter(
            DefaultResolverAdapter(context),
            uri,
            maxBytes,
            cancellationSignal?.let { AndroidCancellationSignal(it) },
            isCancelled
        )
    }

    /**
     * Caps how many read() calls in a row may return 0 before readStream gives up.
     */
    const val MAX_CONSECUTIVE_ZERO_READS = 16  // abort after this many consecutive zero-byte reads

    /**
     * Reads from the input stream in 32768 byte chunks and retains at most `maxBytes + 1` bytes.
     * The extra byte lets callers detect truncation (more than `maxBytes` bytes stored) without
     * reading the rest of the stream.
     *
     * Zero-byte read loops are bounded to 16 consecutive iterations before aborting.
     * The stream is closed (best-effort) when the read is canceled or fails.
     *
     * Returns null when the read is canceled before completion, when reading fails, or when too
     * many consecutive zero-byte reads occur (suspected provider stall or busy loop).
     *
     * Callbacks are executed on the caller thread and should be short and non-blocking.
     */
    fun readStream(
        ins: InputStream,
        maxBytes: Long = 8L * 1024 * 1024,
        declaredSize: Long? = null,
        displayName: String? = null,
        cancellationSignal: CancellationSignalAdapter? = null,
        isCancelled: (() -> Boolean)? = null
    ): ReadBytes? {
        if (isCancelled?.invoke() == true || cancellationSignal?.isCanceled() == true) {
            runCatching { ins.close() }
            return null
        }

        // One byte beyond the cap shows truncation. With the default 8 MiB cap, at most 8388609
        // bytes are read.
        val streamingMax = maxBytes + 1
        val chunks = ArrayList<ByteArray>()
        var totalBytesRead = 0L
        var totalStored = 0L
        var consecutiveZeroReads = 0
        val pool = ByteArray(32 * 1024)

        while (totalStored < streamingMax) {
            if (isCancelled?.invoke() == true || cancellationSignal?.isCanceled() == true) {
                runCatching { ins.close() }  // best-effort close on cancellation
                return null
            }
            // Never asks for more than is left below streamingMax. With maxBytes 39999, after one
            // 32768-byte chunk toRead is 40000 - 32768 = 7232.
            val toRead = minOf(pool.size.toLong(), streamingMax - totalStored).toInt()
            val read = try {
                ins.read(pool, 0, toRead)
            } catch (e: Exception) {
                runCatching { ins.close() }  // best-effort close; io failures must not propagate
                if (e is kotlinx.coroutines.CancellationException) throw e
                return null
            }
            // A negative count means end of stream. If that comes before streamingMax, the data is
            // complete and not truncated.
            if (read < 0) break
            // Zero-byte reads store nothing. Sixteen in a row return null.
            if (read == 0) {
                consecutiveZeroReads++
                if (consecutiveZeroReads >= MAX_CONSECUTIVE_ZERO_READS) {
                    // Busy loop guard (not a cancellation) — close best-effort and return null without throwing
                    runCatching { ins.close() }
                    return null
                }
                continue
            }
            // Only consecutive zero reads count, so any progress resets the counter.
            consecutiveZeroReads = 0
            totalBytesRead += read
            // A copy is needed because pool is overwritten by the next read.
            chunks.add(pool.copyOfRange(0, read))
            totalStored += read
        }

        // This is true only when exactly maxBytes + 1 bytes were stored.
        val truncated = totalStored > maxBytes
        // With maxBytes 100 and declaredSize 500, totalBytes becomes 500. With declaredSize 80 and
        // 101 bytes stored, totalBytes stays 101 and is only a lower bound.
        if (truncated && declaredSize != null && declaredSize > maxBytes) {
            // Report the declared size when it exceeds the cap; otherwise the stored count
            // is only a lower bound of the real size.
            totalBytesRead = declaredSize
        }

        // Re-check cancellation before materializing `out`.
        if (isCancelled?.invoke() == true || cancellationSignal?.isCanceled() == true) {
            runCatching { ins.close() }  // best-effort close
            return null
        }

        // toInt() holds only while maxBytes + 1 fits in an Int.
        val out = ByteArray(totalStored.toInt())  // bounded by maxBytes + 1
        var outPos = 0
        for (c in chunks) {
            c.copyInto(out, outPos)
            outPos += c.size
        }

        return ReadBytes(
            out,
            totalBytesRead,
            truncated,
            displayName,
            declaredSize,
            !truncated || (declaredSize != null && declaredSize > maxBytes)
        )
    }

    /** Overload taking an Android [android.os.CancellationSignal]. */
    fun readStream(
        ins: InputStream,
        maxBytes: Long = 8L * 1024 * 1024,
        declaredSize: Long? = null,
        displayName: String? = null,
        cancellationSignal: android.os.CancellationSignal?,
        isCancelled: (() -> Boolean)? = null
    ): ReadBytes? {
        return readStream(
            ins,
            maxBytes,
            declaredSize,
            displayName,
            cancellationSignal?.let { AndroidCancellationSignal(it) },
            isCancelled
        )
    }

    /**
     * Coroutine-friendly wrapper for [readBytesWithAdapter].
     *
     * Runs on the provided dispatcher (default [kotlinx.coroutines.Dispatchers.IO]) and propagates
     * coroutine cancellation to [signalAdapter] (or a new signal when none is given) by registering
     * a cancellation callback. The call checks coroutine cancellation before starting and bridges
     * cancellation into both the callback lambda and the cancellation signal.
     *
     * Returns the [ReadBytes] result or null when the adapter refused / the signal was canceled.
     * Throws a `CancellationException` when the coroutine is cancelled.
     */
    suspend fun readBytesSuspendWithAdapter(
        adapter: ResolverAdapter,
        uri: Uri?,
        maxBytes: Long = 8L * 1024 * 1024,
        dispatcher: kotlinx.coroutines.CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO,
        signalAdapter: CancellationSignalAdapter? = null
    ): ReadBytes? = kotlinx.coroutines.withContext(dispatcher) {
        // Without a given adapter, a fresh signal is created so the provider query can still be
        // canceled.
        val signal = signalAdapter ?: AndroidCancellationSignal()

        // Coroutine cancellation before the read returns null instead of throwing.
        if (!coroutineContext.isActive || signal.isCanceled()) {
            signal.cancel()
            return@withContext null
        }

        // Bridge coroutine cancellation into the platform signal so the provider stops work.
        return@withContext kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation {
                // Best-effort: cancelling the signal must not surface an exception here.
                try {
                    signal.cancel()
                } catch (_: Throwable) {
                    // ignore - best-effort cancellation
                }
            }

            // Ensures the continuation is resumed or cancelled at most once.
            val resumed = AtomicBoolean(false)

            try {
                // The read runs blocking on the dispatcher thread. A concurrent cancel fires
                // invokeOnCancellation, which sets the signal that the isCancelled lambda polls
                // between chunks.
                val result = readBytesWithAdapter(
                    adapter,
                    uri,
                    maxBytes,
                    signal,
                    { !cont.isActive || signal.isCanceled() }
                )
                // If the coroutine was canceled during the read, the result is dropped and the
                // cancellation completes it.
                if (cont.isActive && resumed.compareAndSet(false, true)) {
                    cont.resume(result)
                }
            } catch (t: Throwable) {
                // A CancellationException cancels the coroutine; other failures resume it
                // exceptionally only while it is still active.
                if (resumed.compareAndSet(false, true)) {
                    // The cancellation cause is passed on, so the caller sees the same
                    // CancellationException.
                    if (t is kotlinx.coroutines.CancellationException) {
                        cont.cancel(t)
                    } else if (cont.isActive) {
                        cont.resumeWithException(t)
                    }
                }
            } finally {
                // Clear the cancel listener; cleanup failures are ignored.
                try {
                    // On AndroidCancellationSignal this leaves a do-nothing listener in place.
                    signal.setOnCancelListener(null)
                } catch (_: Throwable) {
                    // ignore defensive cleanup failures
                }
            }
        }
    }

    /** Overload reading through the context's content resolver. */
    suspend fun readBytesSuspend(
        context: Context,
        uri: Uri,
        maxBytes: Long = 8L * 1024 * 1024,
        dispatcher: kotlinx.coroutines.CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO
    ): ReadBytes? {
        return readBytesSuspendWithAdapter(
            DefaultResolverAdapter(context),
            uri,
            maxBytes,
            dispatcher,
            AndroidCancellationSignal()
        )
    }

    /**
     * Returns false when no stream can be opened or any write or close fails. Partial data may
     * already be written.
     */
    fun writeBytes(context: Context, uri: Uri, bytes: ByteArray): Boolean = try {
        // "wt" opens for writing and truncates existing content, so shorter data leaves no stale
        // tail.
        val os = context.contentResolver.openOutputStream(uri, "wt") ?: return false
        os.use { it.write(bytes) }
        true
    } catch (_: Exception) {
        false
    }

    fun writeText(context: Context, uri: Uri, text: String): Boolean {
        // Encodes as UTF-8 with no byte order mark.
        val b = text.toByteArray(Charsets.UTF_8)
        return writeBytes(context, uri, b)
    }

    /**
     * ByteArray is compared by identity in the generated equals and hashCode, so two results with
     * equal contents are not equal.
     */
    data class ReadBytes(
        val bytes: ByteArray,
        val totalBytes: Long,
        val truncated: Boolean,
        val displayName: String?,
        /** Declared size reported by the resolver metadata (may be null). */
        val declaredSize: Long? = null,
        /**
         * True when `totalBytes` is an exact size: either the data was not truncated, or it was
         * truncated and the declared size from metadata exceeds the cap, so `totalBytes` holds
         * that declared size.
         *
         * If false, `totalBytes` is only a lower bound because the declared metadata was missing
         * or not larger than the cap.
         */
        val exactCountKnown: Boolean = !truncated || (declaredSize != null && declaredSize > bytes.size)
    )
}
