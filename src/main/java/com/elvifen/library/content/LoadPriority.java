package com.elvifen.library.content;

import com.elvifen.library.content.delegates.IContentLifecycle;

/**
 * Class representing the importance/priority of processing a content loading request.
 * Internally the Tiled Background supersedes all others
 */
public class LoadPriority implements Comparable<LoadPriority> {

    /**
     * Declaration order matters: compareTo uses ordinals as its last tie-breaker, so reordering
     * changes the load order.
     */
    public static enum ContentType {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    /** Specifies the type of layer this content resides in */
    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    /** Specifies the order in which to process the content if the _contentType and _lifeCycleState
     * are the same. lower numbers are higher priority */
    // TODO: make subPriority <= 0 mean it has user focus, meaning it just had its state changed
    private final int _subPriority;

    /**
     * @param contentType the content type of layer( BG, FG, Overlay)
     * @param lifecycleState The priority in which this item will be loaded
     * @param subPriority Sub priority if the layer and lifecycle state are the same
     */
    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState,
                        int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority another) {
        // A null priority sorts after this one
        if (another == null) {
            // A null priority sorts after this one.
            return -1;
        }

        // TILE_BACKGROUND sorts before every other type, whatever its lifecycle state or sub
        // priority.
        if (_contentType == ContentType.TILE_BACKGROUND) {
            if (another._contentType != ContentType.TILE_BACKGROUND) {
                return -1;
            }
        } else if (another._contentType == ContentType.TILE_BACKGROUND) {
            return 1;
        }

        // A higher lifecycle ordinal sorts first.
        if (_lifecycleState.ordinal() > another._lifecycleState.ordinal()) {
            return -1;
        } else if (another._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
            return 1;
        }

        // A lower sub priority sorts first.
        int diff = _subPriority - another._subPriority;
        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        }

        // As the last tie-break, a higher type ordinal sorts first, e.g. OVERLAY_BACKGROUND before
        // OVERLAY.
        return another._contentType.ordinal() - this._contentType.ordinal();
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType  + ", lifecycle state:" + _lifecycleState
                + ", sub priority:" + _subPriority;
    }
}
