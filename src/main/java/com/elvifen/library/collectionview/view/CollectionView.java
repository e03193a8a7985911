package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;

/**
 * The root view of a collection fragment: the entity views of the collection lie side by side in
 * it, one page wide each, and it scrolls horizontally to the page in focus. Paging gestures go to
 * the listener its controller sets. Over the pages lies the transition view that a shared element
 * moves into when the collection opens from a card.
 */
public class CollectionView extends FrameLayout implements HasOnGestureListener {

    private OnGestureListener _gestureListener = null;
    private final View _transitionView;

    public CollectionView(Context context) {
        this(context, null);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _transitionView = new View(context);
        _transitionView.setVisibility(INVISIBLE);
        addView(_transitionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnGestureListener(OnGestureListener listener) {
        _gestureListener = listener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    public View getTransitionView() {
        return _transitionView;
    }

    /** Adds an entity's view below the transition view. */
    public void addEntityView(View view) {
        addView(view, indexOfChild(_transitionView));
    }
}
