// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls. Layers draw nothing: they remember their source and filter.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class Layer(val id: String, val sourceId: String) {
    internal var filter: Expression.Node? = null
        private set

    fun withProperties(vararg properties: PropertyValue<*>): Layer = this

    fun withFilter(filter: Expression.Node): Layer = apply { this.filter = filter }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)
