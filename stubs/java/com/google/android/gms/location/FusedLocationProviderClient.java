// Stand-in for Play services' FusedLocationProviderClient: the last known GPS/network location and then their updates, from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVEEDORES = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final Map<LocationCallback, LocationListener> OYENTES = new HashMap<>();
    private final LocationManager lm;

    FusedLocationProviderClient(Context context) {
        lm = context.getSystemService(LocationManager.class);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener oyente = l -> callback.onLocationResult(LocationResult.create(Collections.singletonList(l)));
        synchronized (OYENTES) {
            OYENTES.put(callback, oyente);
        }
        Location ultima = null;
        for (String proveedor : PROVEEDORES) {
            try {
                Location l = lm.getLastKnownLocation(proveedor);
                if (l != null && (ultima == null || l.getTime() > ultima.getTime())) ultima = l;
                // Only the interval is passed on; the request's priority and minimum update
                // interval are ignored here, unlike Play services, which uses both.
                lm.requestLocationUpdates(proveedor, request.intervalo, 0f, oyente, looper);
            } catch (SecurityException | IllegalArgumentException sinAcceso) {
                // Sin permiso o sin ese proveedor: se sigue con el otro.
            }
        }
        if (ultima != null) {
            Location primera = ultima;
            new Handler(looper).post(() -> {
                synchronized (OYENTES) {
                    if (OYENTES.get(callback) != oyente) return;
                }
                oyente.onLocationChanged(primera);
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener oyente;
        synchronized (OYENTES) {
            oyente = OYENTES.remove(callback);
        }
        if (oyente != null) lm.removeUpdates(oyente);
        return Tasks.forResult(null);
    }
}
