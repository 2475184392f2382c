// Stand-in for Media3's Composition: the exported item, passed back to the listener.
package androidx.media3.transformer;

public final class Composition {
    final EditedMediaItem item;

    Composition(EditedMediaItem item) {
        this.item = item;
    }
}
