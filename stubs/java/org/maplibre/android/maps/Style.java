// Stand-in for MapLibre's Style: parses the style JSON into its sources and layers (ids, source, visibility) and keeps them and the added images.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final Map<String, Source> fuentes = new LinkedHashMap<>();
    private final Map<String, Layer> capas = new LinkedHashMap<>();
    private final Map<String, Bitmap> imagenes = new HashMap<>();

    Style(String json) {
        JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
        if (raiz.has("sources")) {
            for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("sources").entrySet()) {
                JsonObject f = e.getValue().getAsJsonObject();
                if (f.has("type") && "geojson".equals(f.get("type").getAsString())) {
                    GeoJsonSource geojson = new GeoJsonSource(e.getKey());
                    if (f.has("data") && f.get("data").isJsonObject()) geojson.setGeoJson(f.get("data").toString());
                    fuentes.put(e.getKey(), geojson);
                } else {
                    fuentes.put(e.getKey(), new Source(e.getKey()));
                }
            }
        }
        if (raiz.has("layers")) {
            for (JsonElement e : raiz.getAsJsonArray("layers")) {
                JsonObject c = e.getAsJsonObject();
                String id = c.get("id").getAsString();
                String fuente = c.has("source") ? c.get("source").getAsString() : null;
                JsonObject disposicion = c.has("layout") ? c.getAsJsonObject("layout") : null;
                String visibilidad = disposicion != null && disposicion.has("visibility")
                        ? disposicion.get("visibility").getAsString() : "visible";
                capas.put(id, new Layer(id, fuente, visibilidad));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        return (T) fuentes.get(sourceId);
    }

    public Layer getLayer(String layerId) {
        return capas.get(layerId);
    }

    public void addImage(String name, Bitmap image) {
        imagenes.put(name, image);
    }

    /** Capas en orden de dibujo, de la de hasta arriba a la de hasta abajo. */
    List<Layer> capasDeArribaAAbajo() {
        List<Layer> lista = new ArrayList<>(capas.values());
        java.util.Collections.reverse(lista);
        return lista;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        String json;

        public Builder fromJson(String styleJson) {
            json = styleJson;
            return this;
        }
    }
}
