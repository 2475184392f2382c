// Stand-in for MapLibre's Property: the visibility values.
package org.maplibre.android.style.layers;

public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";

    private Property() {
    }
}
