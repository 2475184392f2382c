// Stand-in for MapLibre's CameraUpdateFactory: the three updates the app builds (zoom to a point, fit bounds, a position).
package org.maplibre.android.camera;

import android.graphics.PointF;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.Projection;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return mapa -> cameraPosition;
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return mapa -> new CameraPosition.Builder(mapa.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    /** Centra los límites y elige el mayor zoom en que caben, dejando [padding] px en cada borde. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return mapa -> {
            Projection proyeccion = mapa.getProjection();
            CameraPosition actual = mapa.getCameraPosition();
            PointF centro = proyeccion.toScreenLocation(actual.target);
            PointF ne = proyeccion.toScreenLocation(new LatLng(bounds.getLatNorth(), bounds.getLonEast()));
            PointF so = proyeccion.toScreenLocation(new LatLng(bounds.getLatSouth(), bounds.getLonWest()));
            LatLng medio = proyeccion.fromScreenLocation(new PointF((ne.x + so.x) / 2, (ne.y + so.y) / 2));
            // El centro de la vista está en (ancho/2, alto/2).
            double ancho = 2 * centro.x - 2 * padding, alto = 2 * centro.y - 2 * padding;
            double zoom = actual.zoom;
            if (ancho > 0 && alto > 0) {
                double escala = Math.min(ancho / Math.abs(ne.x - so.x), alto / Math.abs(ne.y - so.y));
                zoom += Math.log(escala) / Math.log(2);
            }
            return new CameraPosition.Builder(actual).target(medio).zoom(zoom).build();
        };
    }
}
