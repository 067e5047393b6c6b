/*
 * Holds the fixed source and layer ids and line colors that map code uses to find its sources and
 * layers, and builds a MapLibre style JSON string. The built style holds only a raster base-map
 * source and layer taken from a BaseLayer; the leg-line, pin and location ids are not part of it.
 */
package com.norvetro.nrlcaroutemap

import com.norvetro.nrlcaroutemap.core.PinKind

object MapStyle {
    const val SOURCE_LINES = "connect-legs"
    const val LAYER_LINES = "connect-legs-line"
    /**
     * Hex colors for walking and driving leg lines.
     */
    const val LINE_COLOR_WALK = "#7b1fa2"
    const val LINE_COLOR_DRIVE = "#1a73e8"

    const val SOURCE_PINS = "pins"
    // One layer id per pin kind, keyed by the kind's wire name.
    fun pinLayer(kind: PinKind): String = "pins-${kind.wire}"

    const val SOURCE_RASTER = "base-raster"
    const val LAYER_RASTER = "base-raster-layer"

    /**
     * Each entry supplies one raster tile source; id is the key fromId matches, and maxZoom caps
     * the source's tile requests.
     */
    enum class BaseLayer(
        val id: String, val title: String, val tileUrl: String,
        val attribution: String, val maxZoom: Int, val coverage: String
    ) {
        STREET("street", "Street", "https://basemaps.cartocdn.com/rastertiles/voyager/{z}/{x}/{y}.png",
            "© OpenStreetMap contributors © CARTO", 20,
            "Worldwide street map. Not a USPS or DPM product."),
        /**
         * The USGS services take the row before the column, {y}/{x}, unlike the street tiles.
         */
        AERIAL("aerial", "Aerial imagery", "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}",
            "U.S. Geological Survey, The National Map", 16,
            "U.S. only; imagery dates vary and can be years old."),
        AERIAL_LABELS("aerial-labels", "Aerial with labels",
            "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/{z}/{y}/{x}",
            "U.S. Geological Survey, The National Map", 16,
            "U.S. only; aerial imagery plus topo reference labels."),
        TOPO("topo", "Topographic", "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}",
            "U.S. Geological Survey, The National Map", 16,
            "U.S. only."),
        /**
         * The semicolon ends the entry list so the companion object can follow.
         */
        ;

        companion object {
            // Unknown or missing ids fall back to the topographic layer.
            fun fromId(id: String?): BaseLayer =
                entries.firstOrNull { it.id == id } ?: TOPO
        }
    }

    const val GLYPHS_URL = "https://demotiles.maplibre.org/font/{fontstack}/{range}.pbf"

    /**
     * Enum fields are pasted into the JSON unescaped, so titles, URLs and attributions must hold
     * no double quotes or backslashes; tiles are requested from zoom 3 up to the layer's maxZoom.
     */
    fun build(layer: BaseLayer = BaseLayer.TOPO): String = """
    {
      "version": 8,
      "name": "NRLCA ${layer.title}",
      "glyphs": "$GLYPHS_URL",
      "sources": {
        "$SOURCE_RASTER": {
          "type": "raster",
          "tiles": ["${layer.tileUrl}"],
          "tileSize": 256,
          "minzoom": 3,
          "maxzoom": ${layer.maxZoom},
          "attribution": "${layer.attribution}"
        }
      },
      "layers": [
        { "id": "$LAYER_RASTER", "type": "raster", "source": "$SOURCE_RASTER" }
      ]
    }
    """.trimIndent()

    const val SOURCE_LOCATION = "location"
    const val LAYER_LOCATION = "location-dot"
}
