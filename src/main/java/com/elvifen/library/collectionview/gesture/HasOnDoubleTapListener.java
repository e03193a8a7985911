package com.elvifen.library.collectionview.gesture;

import android.view.GestureDetector;

/**
 * Exposes a component's double-tap listener, alongside HasOnGestureListener. A null listener
 * means the component takes no double-tap or confirmed single-tap events.
 */
public interface HasOnDoubleTapListener {
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
