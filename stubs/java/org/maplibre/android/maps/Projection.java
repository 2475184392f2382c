// Stand-in for MapLibre's Projection: flat Web Mercator (512 px tiles × density) around the camera target, ignoring tilt and bearing.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {
    private final MapLibreMap mapa;
    private final MapView vista;

    Projection(MapLibreMap mapa, MapView vista) {
        this.mapa = mapa;
        this.vista = vista;
    }

    private double mundo() {
        return 512 * Math.pow(2, mapa.getCameraPosition().zoom) * vista.getResources().getDisplayMetrics().density;
    }

    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double f = Math.toRadians(Math.max(-85.0511287798, Math.min(85.0511287798, lat)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + f / 2)) / (2 * Math.PI);
    }

    public PointF toScreenLocation(LatLng location) {
        LatLng c = mapa.getCameraPosition().target;
        double m = mundo();
        return new PointF(
                (float) (vista.getWidth() / 2.0 + (x(location.getLongitude()) - x(c.getLongitude())) * m),
                (float) (vista.getHeight() / 2.0 + (y(location.getLatitude()) - y(c.getLatitude())) * m));
    }

    public LatLng fromScreenLocation(PointF point) {
        LatLng c = mapa.getCameraPosition().target;
        double m = mundo();
        double px = x(c.getLongitude()) + (point.x - vista.getWidth() / 2.0) / m;
        double py = y(c.getLatitude()) + (point.y - vista.getHeight() / 2.0) / m;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py))));
        return new LatLng(lat, px * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng noroeste = fromScreenLocation(new PointF(0, 0));
        LatLng sureste = fromScreenLocation(new PointF(vista.getWidth(), vista.getHeight()));
        return new VisibleRegion(LatLngBounds.from(noroeste.getLatitude(), sureste.getLongitude(),
                sureste.getLatitude(), noroeste.getLongitude()));
    }
}
