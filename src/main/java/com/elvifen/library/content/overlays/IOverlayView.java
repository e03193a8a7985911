package com.elvifen.library.content.overlays;

import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.IContent;

/**
 * Defines the behavior expected of views used to render overlays.
 */
public interface IOverlayView extends IContent {
    public DynamicContentContext getContentContext();
    /**
     * The overlay model this view renders, alongside its content context.
     */
    public Overlay getData();
}
