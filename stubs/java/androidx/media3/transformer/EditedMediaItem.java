// Stand-in for Media3's EditedMediaItem: a MediaItem and its effects.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;
import java.util.Collections;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, Effects effects) {
        this.mediaItem = mediaItem;
        this.effects = effects;
    }

    /**
     * Only the media item and effects are kept here; Media3's builder also sets audio or video
     * removal, duration and frame rate.
     */
    public static final class Builder {
        private final MediaItem item;
        private Effects efectos = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) {
            item = mediaItem;
        }

        public Builder setEffects(Effects effects) {
            efectos = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(item, efectos);
        }
    }
}
