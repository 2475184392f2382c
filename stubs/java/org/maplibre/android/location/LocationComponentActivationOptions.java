// Stand-in for MapLibre's LocationComponentActivationOptions: the context the location component reads from.
package org.maplibre.android.location;

import android.content.Context;
import org.maplibre.android.maps.Style;

public class LocationComponentActivationOptions {
    final Context context;

    LocationComponentActivationOptions(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private final Context context;
        private boolean motorPorDefecto;

        public Builder(Context context, Style style) {
            this.context = context;
        }

        public Builder useDefaultLocationEngine(boolean useDefaultLocationEngine) {
            motorPorDefecto = useDefaultLocationEngine;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(context);
        }
    }
}
