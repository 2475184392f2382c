// Stand-in for MapLibre's CameraUpdate: the position a move leads to, given the map.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap mapLibreMap);
}
