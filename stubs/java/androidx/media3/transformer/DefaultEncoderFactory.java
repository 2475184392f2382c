// Stand-in for Media3's DefaultEncoderFactory: keeps the requested video encoder settings for the ffmpeg-backed Transformer.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    final VideoEncoderSettings ajustesVideo;

    private DefaultEncoderFactory(VideoEncoderSettings ajustesVideo) {
        this.ajustesVideo = ajustesVideo;
    }

    public static final class Builder {
        private VideoEncoderSettings ajustes = new VideoEncoderSettings.Builder().build();

        /**
         * The context is dropped here, while Media3's builder keeps it for the factory it builds.
         */
        public Builder(Context context) {
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings requestedVideoEncoderSettings) {
            ajustes = requestedVideoEncoderSettings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(ajustes);
        }
    }
}
