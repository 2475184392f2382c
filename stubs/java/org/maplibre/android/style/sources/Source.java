// Stand-in for MapLibre's Source: a style source known by its id (vector and raster sources carry nothing here).
package org.maplibre.android.style.sources;

public class Source {
    private final String id;

    public Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
