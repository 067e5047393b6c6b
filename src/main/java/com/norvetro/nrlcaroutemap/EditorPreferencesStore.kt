/*
 * Persists the last opened map and a base-layer choice per map in one checksummed local checkpoint
 * named editor. read decodes and validates every entry, falling back to an empty State when
 * nothing is stored. save reads the current state, merges an optional layer, sets the given map as
 * last opened and rewrites the whole file. Both methods synchronize on the instance, so a save's
 * read-modify-write is not interleaved with another call.
 */
package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.PortableV1
import java.io.File

class EditorPreferencesStore(directory: File) {
    data class State(
        val lastMap: String? = null,
        val layers: Map<String, String> = emptyMap(),
    )

    private val files = LocalCheckpoint(directory)

    @Synchronized
    fun read(): State = files.read("editor")?.let { raw ->
        CheckpointEnvelope.unpack(raw, "NRLCA-local-editor") { input ->
            val last = input.readUTF().ifEmpty { null }?.also { require(PortableV1.isUuid(it)) }
            val count = input.readInt()
            require(count in 0..500)
            val layers = linkedMapOf<String, String>()
            repeat(count) {
                val mapId = input.readUTF()
                val layer = input.readUTF()
                // A duplicate map id or an unknown layer id rejects the whole checkpoint.
                require(PortableV1.isUuid(mapId) && MapStyle.BaseLayer.entries.any { it.id == layer } && mapId !in layers)
                layers[mapId] = layer
            }
            State(last, layers)
        }
    } ?: State()

    @Synchronized
    fun save(mapId: String, layer: String? = null) {
        require(PortableV1.isUuid(mapId))
        val current = read()
        val updated = current.layers.toMutableMap()
        layer?.also { base ->
            require(MapStyle.BaseLayer.entries.any { it.id == base })
            updated[mapId] = base
        }
        require(updated.size <= 500) { "Saved style library full; nothing evicted" }
        files.write("editor", CheckpointEnvelope.pack("NRLCA-local-editor") { out ->
            out.writeUTF(mapId)
            out.writeInt(updated.size)
            // Sorting by map id makes the written bytes depend only on the contents, not on
            // insertion order.
            updated.toSortedMap().forEach { (id, base) ->
                out.writeUTF(id)
                out.writeUTF(base)
            }
        })
    }
}
