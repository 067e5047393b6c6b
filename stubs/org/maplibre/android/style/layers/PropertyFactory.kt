// Plain stand-in for MapLibre Android's renderer (native code that can't run on the JVM):
// only what the app calls.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Only a name and value pair: unlike MapLibre's PropertyValue, it has no isExpression,
 * getExpression or getColorInt helpers.
 */
class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    fun lineWidth(value: Float) = PropertyValue("line-width", value)
    fun lineColor(value: String) = PropertyValue("line-color", value)
    fun lineColor(value: Expression.Node) = PropertyValue("line-color", value)
    fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)
    fun lineCap(value: String) = PropertyValue("line-cap", value)
    fun iconImage(value: String) = PropertyValue("icon-image", value)
    fun iconSize(value: Float) = PropertyValue("icon-size", value)
    fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    fun textField(value: Expression.Node) = PropertyValue("text-field", value)
    fun textSize(value: Float) = PropertyValue("text-size", value)
    fun textOffset(value: Array<Float>) = PropertyValue("text-offset", value)
    fun textAnchor(value: String) = PropertyValue("text-anchor", value)
    fun textAllowOverlap(value: Boolean) = PropertyValue("text-allow-overlap", value)
    fun textOptional(value: Boolean) = PropertyValue("text-optional", value)
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    fun circleColor(value: String) = PropertyValue("circle-color", value)
    fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
}
