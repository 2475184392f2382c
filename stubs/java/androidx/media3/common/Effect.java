// Stand-in for Media3's Effect marker interface.
package androidx.media3.common;

public interface Effect {
}
