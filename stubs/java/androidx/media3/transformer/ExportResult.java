// Stand-in for Media3's ExportResult: the size of the written file.
package androidx.media3.transformer;

public final class ExportResult {
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }
}
