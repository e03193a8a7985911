package com.elvifen.library.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector of the central gesture detector. Quick scale (double tap and drag) is off: a
 * double tap belongs to the double-tap listeners of the views under it.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
        setQuickScaleEnabled(false);
    }
}
