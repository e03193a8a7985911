/*
 * Refuses a focus request that moves focus down into the search field without a source rectangle,
 * by reporting it as not taken; every other focus request goes to the standard SearchView
 * handling.
 */
package com.elvifen.library.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.view.View;

/**
 * SearchView that ignores downward focus requests made without a previously focused rectangle.
 */
public class DpsSearchView extends SearchView {

    public DpsSearchView(Context context) {
        super(context);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Both conditions must hold: a downward request that does carry a rectangle, or a null
        // rectangle with any other direction, is passed on unchanged.
        if(View.FOCUS_DOWN == direction && previouslyFocusedRect == null)
            return false;
        return super.requestFocus(direction, previouslyFocusedRect);
    }

}
