// Stand-in for Media3's ExportException: why ffmpeg failed.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
