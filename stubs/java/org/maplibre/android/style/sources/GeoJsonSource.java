// Stand-in for MapLibre's GeoJsonSource: keeps the GeoJSON text and hands its features to queryRenderedFeatures.
package org.maplibre.android.style.sources;

import com.google.gson.JsonParser;
import java.util.Collections;
import java.util.List;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private String geojson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(String json) {
        geojson = json;
    }

    /** Los elementos del GeoJSON guardado: los de una colección, o el único elemento. */
    public List<Feature> elementos() {
        if (geojson == null) return Collections.emptyList();
        String tipo = JsonParser.parseString(geojson).getAsJsonObject().get("type").getAsString();
        if ("Feature".equals(tipo)) return Collections.singletonList(Feature.fromJson(geojson));
        List<Feature> lista = FeatureCollection.fromJson(geojson).features();
        return lista == null ? Collections.<Feature>emptyList() : lista;
    }
}
