// Stand-in for MapLibre's LocationComponent: keeps activation and reads the last known location from Android's LocationManager (draws no puck).
package org.maplibre.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationComponent {
    private Context context;
    private boolean activado;
    private boolean encendido;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        context = options.context;
        activado = true;
    }

    public boolean isLocationComponentActivated() {
        return activado;
    }

    public boolean isLocationComponentEnabled() {
        return encendido;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        encendido = isEnabled;
    }

    /** La más reciente de las últimas lecturas del GPS y de la red, o null. */
    public Location getLastKnownLocation() {
        if (!activado) return null;
        LocationManager lm = context.getSystemService(LocationManager.class);
        Location mejor = null;
        for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(proveedor);
                if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            } catch (SecurityException | IllegalArgumentException sinAcceso) {
                // Sin permiso o sin ese proveedor: se sigue con el otro.
            }
        }
        return mejor;
    }
}
