// Stand-in for Media3's Transformer (device codecs and GL not available here): runs Debian's ffmpeg in a background thread (clip end, scale to the Presentation height with even width, H.264 at the requested bitrate, AAC, MP4) and calls the listener on the builder's looper.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Transformer {
    private final DefaultEncoderFactory codificadores;
    private final List<Listener> oyentes;
    private final Handler hilo;
    private Process proceso;
    private boolean cancelado;

    private Transformer(DefaultEncoderFactory codificadores, List<Listener> oyentes, Looper looper) {
        this.codificadores = codificadores;
        this.oyentes = oyentes;
        hilo = new Handler(looper);
    }

    /**
     * Starts a new export even while another one runs, unlike Media3, whose start throws
     * IllegalStateException when an export is already in progress.
     */
    public void start(EditedMediaItem editedMediaItem, String path) {
        MediaItem item = editedMediaItem.mediaItem;
        List<String> orden = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-i", item.localConfiguration.uri.getPath()));
        if (item.clippingConfiguration.endPositionMs != Long.MIN_VALUE) {
            orden.addAll(List.of("-t", String.format(Locale.ROOT, "%.3f", item.clippingConfiguration.endPositionMs / 1000.0)));
        }
        // Only Presentation effects change the ffmpeg command; any other video effect is ignored
        // here, unlike Media3, which applies every effect in the list.
        for (Effect e : editedMediaItem.effects.videoEffects) {
            if (e instanceof Presentation) orden.addAll(List.of("-vf", "scale=-2:" + ((Presentation) e).altura));
        }
        orden.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"));
        if (codificadores != null && codificadores.ajustesVideo.bitrate > 0) {
            orden.addAll(List.of("-b:v", String.valueOf(codificadores.ajustesVideo.bitrate)));
        }
        orden.addAll(List.of("-c:a", "aac", "-f", "mp4", path));
        Composition composicion = new Composition(editedMediaItem);
        Thread trabajo = new Thread(() -> {
            ExportException error = null;
            try {
                Process p;
                synchronized (this) {
                    if (cancelado) return;
                    p = proceso = new ProcessBuilder(orden).redirectErrorStream(true).start();
                }
                ByteArrayOutputStream salida = new ByteArrayOutputStream();
                try (InputStream in = p.getInputStream()) {
                    in.transferTo(salida);
                }
                int codigo = p.waitFor();
                if (codigo != 0) error = new ExportException("ffmpeg terminó con " + codigo + ": " + salida, null);
            } catch (Exception e) {
                error = new ExportException("No se pudo correr ffmpeg", e);
            }
            ExportException falla = error;
            ExportResult resultado = new ExportResult(new File(path).length());
            hilo.post(() -> {
                synchronized (this) {
                    if (cancelado) return;
                }
                for (Listener l : oyentes) {
                    if (falla == null) l.onCompleted(composicion, resultado); else l.onError(composicion, resultado, falla);
                }
            });
        }, "ffmpeg");
        trabajo.setDaemon(true);
        trabajo.start();
    }

    /** Detiene ffmpeg; como en Media3, ya no se avisa a los oyentes. */
    public void cancel() {
        synchronized (this) {
            cancelado = true;
            if (proceso != null) proceso.destroy();
        }
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    public static final class Builder {
        private final List<Listener> oyentes = new ArrayList<>();
        private DefaultEncoderFactory codificadores;
        private String mimeVideo;
        private String mimeAudio;

        public Builder(Context context) {
        }

        /**
         * Both mime setters only store their value, and start always encodes H.264 and AAC, unlike
         * Media3, which encodes to the mime types set here.
         */
        public Builder setVideoMimeType(String videoMimeType) {
            mimeVideo = videoMimeType;
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            mimeAudio = audioMimeType;
            return this;
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            codificadores = encoderFactory;
            return this;
        }

        public Builder addListener(Listener listener) {
            oyentes.add(listener);
            return this;
        }

        public Transformer build() {
            Looper looper = Looper.myLooper();
            return new Transformer(codificadores, oyentes, looper != null ? looper : Looper.getMainLooper());
        }
    }
}
