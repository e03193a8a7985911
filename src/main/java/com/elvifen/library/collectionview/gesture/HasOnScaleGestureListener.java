/*
 * Lets a component expose a platform ScaleGestureDetector listener that handles its pinch
 * gestures.
 */
package com.elvifen.library.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
    ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
