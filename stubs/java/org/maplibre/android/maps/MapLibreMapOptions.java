// Stand-in for MapLibre's MapLibreMapOptions: keeps the start camera and zoom limits; the other options are accepted and kept aside.
package org.maplibre.android.maps;

import android.content.Context;
import org.maplibre.android.camera.CameraPosition;

public class MapLibreMapOptions {
    CameraPosition camara;
    double zoomMinimo = 0.0;
    double zoomMaximo = 25.5;
    private boolean brujula = true;
    private boolean logo = true;
    private boolean atribucion = true;

    public static MapLibreMapOptions createFromAttributes(Context context) {
        return new MapLibreMapOptions();
    }

    public MapLibreMapOptions camera(CameraPosition cameraPosition) {
        camara = cameraPosition;
        return this;
    }

    public MapLibreMapOptions compassEnabled(boolean enabled) {
        brujula = enabled;
        return this;
    }

    public MapLibreMapOptions logoEnabled(boolean enabled) {
        logo = enabled;
        return this;
    }

    public MapLibreMapOptions attributionEnabled(boolean enabled) {
        atribucion = enabled;
        return this;
    }

    public MapLibreMapOptions minZoomPreference(double minZoom) {
        zoomMinimo = minZoom;
        return this;
    }

    public MapLibreMapOptions maxZoomPreference(double maxZoom) {
        zoomMaximo = maxZoom;
        return this;
    }
}
