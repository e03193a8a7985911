/*
 * Lets a component expose the custom OnGestureListener that handles its gestures.
 */
package com.elvifen.library.collectionview.gesture;

public interface HasOnGestureListener {
    OnGestureListener getOnGestureListener();
}
