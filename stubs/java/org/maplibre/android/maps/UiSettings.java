// Stand-in for MapLibre's UiSettings: the gesture switches the app sets (the stand-in MapView honours scroll).
package org.maplibre.android.maps;

public final class UiSettings {
    private boolean rotar = true;
    private boolean inclinar = true;
    boolean desplazar = true;

    public boolean isRotateGesturesEnabled() {
        return rotar;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotar = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return inclinar;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        inclinar = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotar = enabled;
        inclinar = enabled;
        desplazar = enabled;
    }
}
