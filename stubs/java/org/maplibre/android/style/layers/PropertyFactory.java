// Stand-in for MapLibre's PropertyFactory: the two properties the app sets.
package org.maplibre.android.style.layers;

public class PropertyFactory {
    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<Float> lineOpacity(Float value) {
        return new PropertyValue<>("line-opacity", value);
    }
}
