// Stand-in for Play services' LocationRequest: priority and intervals.
package com.google.android.gms.location;

public final class LocationRequest {
    final int prioridad;
    final long intervalo;
    final long intervaloMinimo;

    LocationRequest(int prioridad, long intervalo, long intervaloMinimo) {
        this.prioridad = prioridad;
        this.intervalo = intervalo;
        this.intervaloMinimo = intervaloMinimo;
    }

    public static final class Builder {
        private final int prioridad;
        private final long intervalo;
        private long intervaloMinimo;

        /**
         * Takes any priority and interval without checks, unlike Play services, which rejects a
         * negative interval or an unknown priority.
         */
        public Builder(int priority, long intervalMillis) {
            prioridad = priority;
            intervalo = intervalMillis;
            intervaloMinimo = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            intervaloMinimo = minUpdateIntervalMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(prioridad, intervalo, intervaloMinimo);
        }
    }
}
