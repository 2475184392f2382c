// Stand-in for MapLibre's MapLibre entry point (native renderer not available here): only getInstance, which keeps the application context.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instancia;
    private final Context context;

    private MapLibre(Context context) {
        this.context = context;
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instancia == null) instancia = new MapLibre(context.getApplicationContext());
        return instancia;
    }
}
