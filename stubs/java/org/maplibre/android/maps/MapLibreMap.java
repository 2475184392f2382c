// Stand-in for MapLibre's MapLibreMap (native renderer not available here): keeps camera, style, gesture settings and listeners; finds features of GeoJSON sources near a screen point.
package org.maplibre.android.maps;

import android.graphics.PointF;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.location.LocationComponent;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

public final class MapLibreMap {
    /** Distancia en dp a la que un toque alcanza un punto. */
    private static final float ALCANCE_DP = 12f;

    private final MapView vista;
    private final double zoomMinimo;
    private final double zoomMaximo;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> alTocar = new ArrayList<>();
    private final List<OnMapLongClickListener> alTocarLargo = new ArrayList<>();
    private final List<OnCameraMoveListener> alMover = new ArrayList<>();
    private CameraPosition camara;
    private Style estilo;

    MapLibreMap(MapView vista, MapLibreMapOptions opciones) {
        this.vista = vista;
        zoomMinimo = opciones.zoomMinimo;
        zoomMaximo = opciones.zoomMaximo;
        projection = new Projection(this, vista);
        CameraPosition inicial = opciones.camara != null ? opciones.camara : new CameraPosition.Builder().build();
        camara = acotar(inicial);
    }

    private CameraPosition acotar(CameraPosition p) {
        return new CameraPosition.Builder(p)
                .target(p.target != null ? p.target : new LatLng(0, 0))
                .zoom(Math.max(zoomMinimo, Math.min(zoomMaximo, p.zoom < 0 ? zoomMinimo : p.zoom)))
                .tilt(Math.max(0, p.tilt))
                .bearing(Math.max(0, p.bearing))
                .build();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /** El estilo puesto (lo leen las pruebas). */
    public Style getStyle() {
        return estilo;
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    public void moveCamera(CameraUpdate update) {
        camara = acotar(update.getCameraPosition(this));
        for (OnCameraMoveListener l : new ArrayList<>(alMover)) l.onCameraMove();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Sin renderizador no hay animación: la cámara llega de inmediato. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /** Como MapLibre, entrega el estilo después, en el hilo principal. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style nuevo = new Style(builder.json);
        estilo = nuevo;
        vista.post(() -> {
            if (estilo == nuevo && callback != null) callback.onStyleLoaded(nuevo);
        });
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        alTocar.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        alTocar.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        alTocarLargo.add(listener);
    }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
        alTocarLargo.remove(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        alMover.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        alMover.remove(listener);
    }

    /**
     * Los puntos de las fuentes GeoJSON de las capas visibles nombradas que caen a unos dp de
     * [coordinates], del más cercano al más lejano.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> hallados = new ArrayList<>();
        if (estilo == null) return hallados;
        List<String> nombradas = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
        float alcance = ALCANCE_DP * vista.getResources().getDisplayMetrics().density;
        List<float[]> distancias = new ArrayList<>();
        Set<String> vistas = new HashSet<>();
        for (Layer capa : estilo.capasDeArribaAAbajo()) {
            if (nombradas != null && !nombradas.contains(capa.getId())) continue;
            if (Property.NONE.equals(capa.getVisibility().value) || capa.getSourceId() == null) continue;
            Source fuente = estilo.getSourceAs(capa.getSourceId());
            if (!(fuente instanceof GeoJsonSource) || !vistas.add(fuente.getId())) continue;
            for (Feature f : ((GeoJsonSource) fuente).elementos()) {
                if (!(f.geometry() instanceof Point)) continue;
                Point p = (Point) f.geometry();
                PointF enPantalla = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                float d = (float) Math.hypot(enPantalla.x - coordinates.x, enPantalla.y - coordinates.y);
                if (d <= alcance) {
                    distancias.add(new float[]{d, hallados.size()});
                    hallados.add(f);
                }
            }
        }
        distancias.sort((a, b) -> Float.compare(a[0], b[0]));
        List<Feature> ordenados = new ArrayList<>();
        for (float[] d : distancias) ordenados.add(hallados.get((int) d[1]));
        return ordenados;
    }

    /** Un toque de la vista en [punto]: avisa a los oyentes hasta que uno lo consuma. */
    void tocar(PointF punto, boolean largo) {
        LatLng lugar = projection.fromScreenLocation(punto);
        if (largo) {
            for (OnMapLongClickListener l : new ArrayList<>(alTocarLargo)) if (l.onMapLongClick(lugar)) return;
        } else {
            for (OnMapClickListener l : new ArrayList<>(alTocar)) if (l.onMapClick(lugar)) return;
        }
    }

    /** Arrastre de la vista: el mapa sigue al dedo. */
    void desplazar(float dx, float dy) {
        if (!uiSettings.desplazar) return;
        PointF centro = projection.toScreenLocation(camara.target);
        LatLng destino = projection.fromScreenLocation(new PointF(centro.x + dx, centro.y + dy));
        moveCamera(m -> new CameraPosition.Builder(camara).target(destino).build());
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
