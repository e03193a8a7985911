package com.elvifen.library.content.overlays;

import com.elvifen.library.articlemodel.Overlay;

/**
 * Defines how components can communicate with other components for Overlay data.
 */
public interface  IOverlayDataStore {
    /**
     * Pairs with retrieveDataForOverlay, which reads data stored under the same overlay.
     */
    public void storeDataForOverlay(Overlay overlay, Object data);
    public Object retrieveDataForOverlay(Overlay overlay);
}
