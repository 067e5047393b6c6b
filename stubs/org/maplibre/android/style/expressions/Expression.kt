// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls.
package org.maplibre.android.style.expressions

import org.maplibre.geojson.Feature

/**
 * Expressions as plain functions of a feature. An object, so its builders import like
 * MapLibre's static ones; only layer filters are ever evaluated.
 */
object Expression {
    class Node internal constructor(internal val evaluate: (Feature) -> Any?)

    fun get(key: String) = Node { it.getProperty(key)?.asString }
    fun geometryType() = Node { it.geometry()?.type() }
    fun literal(value: Any) = Node { value }
    fun eq(left: Node, right: Node) = Node { left.evaluate(it) == right.evaluate(it) }

    /** Condition/value pairs, then the fallback value. */
    fun switchCase(vararg input: Node) = Node { feature ->
        input.toList().chunked(2).first { it.size == 1 || it[0].evaluate(feature) == true }.last().evaluate(feature)
    }
}
