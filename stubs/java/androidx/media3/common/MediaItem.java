// Stand-in for Media3's MediaItem: the uri and the clipping end, read by the ffmpeg-backed Transformer.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(LocalConfiguration localConfiguration, ClippingConfiguration clippingConfiguration) {
        this.localConfiguration = localConfiguration;
        this.clippingConfiguration = clippingConfiguration;
    }

    public static final class Builder {
        private Uri uri;
        private ClippingConfiguration recorte = new ClippingConfiguration.Builder().build();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setClippingConfiguration(ClippingConfiguration clippingConfiguration) {
            recorte = clippingConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri), recorte);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public static class ClippingConfiguration {
        /** Fin del recorte en ms; [Long.MIN_VALUE] es hasta el final (C.TIME_END_OF_SOURCE). */
        public final long endPositionMs;

        ClippingConfiguration(long endPositionMs) {
            this.endPositionMs = endPositionMs;
        }

        public static final class Builder {
            private long fin = Long.MIN_VALUE;

            /**
             * Accepts any value here, negatives included, unlike Media3, whose builder rejects a
             * negative end other than C.TIME_END_OF_SOURCE.
             */
            public Builder setEndPositionMs(long endPositionMs) {
                fin = endPositionMs;
                return this;
            }

            public ClippingConfiguration build() {
                return new ClippingConfiguration(fin);
            }
        }
    }
}
