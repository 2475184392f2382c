/*
 * Builds a MapLibre style document as one JSON string by filling a text template. Theme colors
 * from Nx become hex strings, and the two local PMTiles files become quoted pmtiles URLs. Optional
 * pieces are spliced in as ready-made fragments: a satellite source and hidden raster layer when a
 * tile template is given, and an online raster source and layer when mapaOnline is true, which
 * also fades the land, vegetation, park and relief layers. Four GeoJSON sources start empty, and
 * the layers drawn from them at the end read feature properties such as color, elegido, apagado,
 * enRuta, icono and orden.
 */
package mx.melrilor.campo.ui.mapa

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import mx.melrilor.campo.ui.tema.Nx

/**
 * Arma el style.json de MapLibre con los colores del tema.
 * El mapa vectorial y el relieve se leen de archivos PMTiles locales.
 */
fun estiloMapa(
    mapa: File,
    relieve: File,
    satelite: String? = null,
    creditoSatelite: String = "",
    mapaOnline: Boolean = false
): String {
    // This is null when no satellite template is passed, and the template then inserts an empty
    // string, so the sources object opens directly with palenque. Every spliced source fragment
    // ends in a comma, which is valid because palenque always follows it.
    val fuenteSatelite = satelite?.let { fuenteSatelite(it, creditoSatelite) }
    // Layers paint in list order, so the optional satellite and online rasters, inserted right
    // after tierra, sit above the land fill but under vegetation, water, roads and labels. With
    // mapaOnline true, tierra gets opacity 0.0, vegetation and parks 0.25 and hillshade
    // exaggeration 0.2, letting the raster show through; with it false those values are 1.0, 0.7,
    // 1.0 and 0.45. Color values are interpolated inside quotes, while pmtiles() output is placed
    // bare because it already carries its own quotes. trimIndent strips the indentation the lines
    // share.
    return """
{
  "version": 8,
  "glyphs": "asset://mapa/fuentes/{fontstack}/{range}.pbf",
  "sources": {${fuenteSatelite ?: ""}${if (mapaOnline) FUENTE_ONLINE else ""}
    "palenque": { "type": "vector", "url": ${pmtiles(mapa)}, "attribution": "© OpenStreetMap · Protomaps" },
    "relieve": { "type": "raster-dem", "url": ${pmtiles(relieve)}, "tileSize": 512, "encoding": "terrarium",
      "attribution": "Relieve © Mapterhorn · Copernicus" },
    "negocios": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "pin": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "trazo": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "paradas": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } }
  },
  "layers": [
    { "id": "fondo", "type": "background", "paint": { "background-color": "${hex(Nx.night)}" } },
    { "id": "tierra", "type": "fill", "source": "palenque", "source-layer": "earth", "paint": { "fill-color": "${hex(Nx.navy)}", "fill-opacity": ${if (mapaOnline) 0.0 else 1.0} } },${if (satelite == null) "" else CAPA_SATELITE}${if (mapaOnline) CAPA_ONLINE else ""}
    { "id": "vegetacion", "type": "fill", "source": "palenque", "source-layer": "landcover", "paint": { "fill-color": "${hex(Nx.panel)}", "fill-opacity": ${if (mapaOnline) 0.25 else 0.7} } },
    { "id": "parques", "type": "fill", "source": "palenque", "source-layer": "landuse",
      "filter": ["in", ["get", "kind"], ["literal", ["park", "forest", "wood", "nature_reserve", "grass", "garden", "cemetery", "golf_course", "pitch", "playground", "recreation_ground", "national_park", "protected_area", "farmland"]]],
      "paint": { "fill-color": "${hex(Nx.panel)}", "fill-opacity": ${if (mapaOnline) 0.25 else 1.0} } },
    { "id": "relieve", "type": "hillshade", "source": "relieve",
      "paint": { "hillshade-exaggeration": ${if (mapaOnline) 0.2 else 0.45}, "hillshade-shadow-color": "${hex(Nx.night)}", "hillshade-highlight-color": "${hex(Nx.line2)}",
        "hillshade-accent-color": "${hex(Nx.deepInk)}" } },
    { "id": "agua", "type": "fill", "source": "palenque", "source-layer": "water", "paint": { "fill-color": "${hex(Nx.deepInk)}" } },
    { "id": "edificios", "type": "fill", "source": "palenque", "source-layer": "buildings", "minzoom": 14,
      "paint": { "fill-color": "${hex(Nx.panel2)}", "fill-opacity": 0.8 } },
    { "id": "calles", "type": "line", "source": "palenque", "source-layer": "roads", "minzoom": 12,
      "filter": ["in", ["get", "kind"], ["literal", ["minor_road", "other", "path"]]],
      "layout": { "line-cap": "round", "line-join": "round" },
      "paint": { "line-color": "${hex(Nx.line)}", "line-width": ["interpolate", ["exponential", 1.6], ["zoom"], 12, 0.5, 15, 2.5, 18, 12] } },
    { "id": "avenidas", "type": "line", "source": "palenque", "source-layer": "roads",
      "filter": ["in", ["get", "kind"], ["literal", ["major_road", "highway"]]],
      "layout": { "line-cap": "round", "line-join": "round" },
      "paint": { "line-color": "${hex(Nx.line2)}", "line-width": ["interpolate", ["exponential", 1.6], ["zoom"], 8, 0.6, 14, 3.5, 18, 18] } },
    { "id": "edificios-3d", "type": "fill-extrusion", "source": "palenque", "source-layer": "buildings", "minzoom": 14,
      "layout": { "visibility": "none" },
      "paint": {
        "fill-extrusion-color": "${hex(Nx.line2)}",
        "fill-extrusion-height": ["coalesce", ["get", "height"], ${ALTURA_SIN_DATO}],
        "fill-extrusion-base": ["coalesce", ["get", "min_height"], 0],
        "fill-extrusion-opacity": 0.85
      } },
    { "id": "calles-nombre", "type": "symbol", "source": "palenque", "source-layer": "roads", "minzoom": 14,
      "filter": ["has", "name"],
      "layout": { "symbol-placement": "line", "text-field": ["get", "name"], "text-font": ["NotoSans-Regular"], "text-size": 11 },
      "paint": { "text-color": "${hex(Nx.muted)}", "text-halo-color": "${hex(Nx.night)}", "text-halo-width": 1.5 } },
    { "id": "pois-punto", "type": "circle", "source": "palenque", "source-layer": "pois", "minzoom": 15,
      "filter": ["has", "name"],
      "paint": { "circle-radius": 3.5, "circle-color": "${hex(Nx.muted)}", "circle-stroke-color": "${hex(Nx.night)}", "circle-stroke-width": 1 } },
    { "id": "pois-nombre", "type": "symbol", "source": "palenque", "source-layer": "pois", "minzoom": 16,
      "filter": ["has", "name"],
      "layout": { "text-field": ["get", "name"], "text-font": ["NotoSans-Regular"], "text-size": 11, "text-offset": [0, 0.9], "text-anchor": "top", "text-optional": true },
      "paint": { "text-color": "${hex(Nx.soft)}", "text-halo-color": "${hex(Nx.night)}", "text-halo-width": 1.5 } },
    { "id": "lugares-nombre", "type": "symbol", "source": "palenque", "source-layer": "places",
      "filter": ["has", "name"],
      "layout": { "text-field": ["get", "name"], "text-font": ["NotoSans-Medium"],
        "text-size": ["match", ["get", "kind"], "locality", 15, "region", 13, 12], "text-transform": "uppercase", "text-letter-spacing": 0.08 },
      "paint": { "text-color": "${hex(Nx.fg)}", "text-halo-color": "${hex(Nx.night)}", "text-halo-width": 2 } },

    { "id": "trazo-linea", "type": "line", "source": "trazo", "layout": { "line-cap": "round", "line-join": "round" },
      "paint": { "line-color": "${hex(Nx.ribbon)}", "line-width": 4, "line-opacity": 0.85 } },
    { "id": "negocios-punto", "type": "circle", "source": "negocios",
      "paint": {
        "circle-color": ["get", "color"],
        "circle-radius": ["interpolate", ["linear"], ["zoom"],
          12, ["case", ["==", ["get", "elegido"], 1], 9, 4],
          15, ["case", ["==", ["get", "elegido"], 1], 13, 8],
          17, ["case", ["==", ["get", "elegido"], 1], 17, 12]],
        "circle-opacity": ["case", ["==", ["get", "apagado"], 1], 0.45, 1],
        "circle-stroke-color": ["case", ["==", ["get", "enRuta"], 1], "${hex(Nx.ice)}", ["==", ["get", "elegido"], 1], "${hex(Nx.fg)}", "${hex(
        Nx.night
    )}"],
        "circle-stroke-width": ["case", ["==", ["get", "enRuta"], 1], 3, ["==", ["get", "elegido"], 1], 3, 1.5]
      } },
    { "id": "negocios-icono", "type": "symbol", "source": "negocios", "minzoom": 15,
      "layout": {
        "icon-image": ["get", "icono"],
        "icon-size": ["interpolate", ["linear"], ["zoom"], 15, 0.45, 17, 0.7],
        "icon-allow-overlap": true, "icon-ignore-placement": true
      },
      "paint": { "icon-opacity": ["case", ["==", ["get", "apagado"], 1], 0.5, 1] } },
    { "id": "pin-punto", "type": "circle", "source": "pin",
      "paint": { "circle-color": "${hex(Nx.cyan)}", "circle-radius": 10, "circle-stroke-color": "${hex(Nx.ice)}", "circle-stroke-width": 3 } },
    { "id": "paradas-punto", "type": "circle", "source": "paradas",
      "paint": { "circle-color": ["get", "color"], "circle-radius": 12, "circle-stroke-color": "${hex(Nx.night)}", "circle-stroke-width": 2 } },
    { "id": "paradas-numero", "type": "symbol", "source": "paradas",
      "layout": { "text-field": ["to-string", ["get", "orden"]], "text-font": ["NotoSans-Medium"], "text-size": 12, "text-allow-overlap": true, "text-ignore-placement": true },
      "paint": { "text-color": "${hex(Nx.night)}" } }
  ]
}
""".trimIndent()
}

/**
 * This is included only when a satellite template exists, so it never names a missing source. It
 * starts hidden through visibility none, and its trailing comma relies on another layer always
 * following it.
 */
private const val CAPA_SATELITE = """
    { "id": "satelite", "type": "raster", "source": "satelite", "layout": { "visibility": "none" }, "paint": { "raster-fade-duration": 200 } },"""

/**
 * The tile URL uses {z}/{y}/{x} order, with row before column. At zooms above 19 the map keeps
 * scaling level-19 tiles instead of requesting deeper ones.
 */
private const val FUENTE_ONLINE = """
    "osm_online": { "type": "raster", "tiles": ["https://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/{z}/{y}/{x}"], "tileSize": 256, "maxzoom": 19,
      "attribution": "© Esri · OpenStreetMap" },"""

/**
 * Returns the satellite source entry as a JSON fragment for the sources object, ending in a comma.
 */
private fun fuenteSatelite(plantilla: String, credito: String): String {
    // Serializing through JsonPrimitive yields a quoted, escaped JSON string, so quotes or
    // backslashes in the template cannot break the document.
    val tiles = JsonPrimitive(plantilla)
    // An empty or whitespace-only credit falls back to a generic label, so "  " gives "Imágenes de
    // satélite".
    val atribucion = JsonPrimitive(credito.ifBlank { "Imágenes de satélite" })
    return """
    "satelite": { "type": "raster", "tiles": [$tiles], "tileSize": 256, "maxzoom": 19,
      "attribution": $atribucion },"""
}

/**
 * This layer is drawn at 0.92 opacity, and tierra is at opacity 0 in online mode, so the
 * background color shows faintly through the raster.
 */
private const val CAPA_ONLINE = """
    { "id": "osm-online", "type": "raster", "source": "osm_online", "paint": { "raster-fade-duration": 150, "raster-opacity": 0.92 } },"""

private fun pmtiles(archivo: File) = JsonPrimitive("pmtiles://file://${archivo.absolutePath}").toString()

/**
 * toArgb packs alpha in the top byte, and the mask keeps only the RGB bytes. Color(0xFF1A2B3C)
 * therefore gives "#1A2B3C". Any alpha is dropped, leaving transparency to the layers' opacity
 * properties.
 */
fun hex(c: Color): String = "#%06X".format(0xFFFFFF and c.toArgb())

/**
 * edificios-3d uses this height when a building has no height property. A missing min_height falls
 * back to 0, so extrusions start at ground level.
 */
private const val ALTURA_SIN_DATO = 4
