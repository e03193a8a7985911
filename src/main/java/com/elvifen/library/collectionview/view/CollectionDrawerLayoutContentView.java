package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Content view of the drawer layout that only exposes its visible children
 * to accessibility services.
 */
public class CollectionDrawerLayoutContentView extends FrameLayout {
    public CollectionDrawerLayoutContentView(Context context) {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Walks from the last child to the first, so the child drawn on top is listed first; hidden
     * and gone children contribute nothing.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        // only visible children, last child first, are handed to the screen reader
        for (int i = getChildCount() - 1; 0 <= i ; --i) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.addChildrenForAccessibility(childrenForAccessibility);
            }
        }
    }
}
