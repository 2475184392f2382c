// Stand-in for Media3's Presentation effect: only createForHeight, read by the ffmpeg-backed Transformer.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public final int altura;

    private Presentation(int altura) {
        this.altura = altura;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
