// Stand-in for MapLibre's Layer: id, source and the properties set on it (visibility among them).
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;

public class Layer {
    private final String id;
    private final String fuente;
    private final Map<String, Object> propiedades = new HashMap<>();

    public Layer(String id, String fuente, String visibilidad) {
        this.id = id;
        this.fuente = fuente;
        propiedades.put("visibility", visibilidad);
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return fuente;
    }

    /**
     * Properties are only kept in a map by name, a later value replacing an earlier one; nothing
     * is checked or drawn, whereas MapLibre passes each property to the native style layer, which
     * validates it.
     */
    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> p : properties) propiedades.put(p.name, p.value);
    }

    public PropertyValue<String> getVisibility() {
        return new PropertyValue<>("visibility", (String) propiedades.get("visibility"));
    }
}
