// Stand-in for Media3's VideoEncoderSettings: only the bitrate.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    /** Bits por segundo; -1 deja el del codificador. */
    public final int bitrate;

    private VideoEncoderSettings(int bitrate) {
        this.bitrate = bitrate;
    }

    public static final class Builder {
        private int bitrate = -1;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(bitrate);
        }
    }
}
