// Stand-in for MapLibre's LatLngBounds (plain value): the four edges and a Builder that includes points.
package org.maplibre.android.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
    private final double latitudeNorth;
    private final double longitudeEast;
    private final double latitudeSouth;
    private final double longitudeWest;

    LatLngBounds(double norte, double este, double sur, double oeste) {
        latitudeNorth = norte;
        longitudeEast = este;
        latitudeSouth = sur;
        longitudeWest = oeste;
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLonWest() {
        return longitudeWest;
    }

    public static LatLngBounds from(double norte, double este, double sur, double oeste) {
        return new LatLngBounds(norte, este, sur, oeste);
    }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }

    public static final class Builder {
        private final List<LatLng> puntos = new ArrayList<>();

        public Builder includes(List<LatLng> latLngs) {
            puntos.addAll(latLngs);
            return this;
        }

        /** Como en MapLibre, hacen falta al menos dos puntos. */
        public LatLngBounds build() {
            if (puntos.size() < 2) throw new IllegalStateException("Cannot create a LatLngBounds from " + puntos.size() + " items");
            double norte = -90, sur = 90, este = -180, oeste = 180;
            for (LatLng p : puntos) {
                norte = Math.max(norte, p.getLatitude());
                sur = Math.min(sur, p.getLatitude());
                este = Math.max(este, p.getLongitude());
                oeste = Math.min(oeste, p.getLongitude());
            }
            return new LatLngBounds(norte, este, sur, oeste);
        }
    }
}
