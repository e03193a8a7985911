/*
 * Lays out up to five PeekabooView children side by side in one horizontal strip. onMeasure claims
 * the full available width and a fifth of the available height, and gives each child that is set
 * an exact column a fifth of the width minus two pixels. onLayout then places farLeft, nearLeft,
 * inView, nearRight and farRight from left to right, leaving a one-pixel gap on each side of every
 * column. setMaxSize passes one maximum dimension on to all five views.
 */
package com.elvifen.library.placeholder.peekaboo;

import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.articlemodel.Dimension;

public class PeekabooController extends ViewGroup
{
    private PeekabooView _inView;
    private PeekabooView _nearLeft;
    private PeekabooView _nearRight;
    private PeekabooView _farLeft;
    private PeekabooView _farRight;

    protected PeekabooController()
    {
        super(null);
    }

    /*
    [(farLeft/nearLeft/inView/nearRight/farRight)] = 5 columns of the full width
    height = 1/5 of the available height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //define height
        int height = heightSize / 5;
        int width = widthSize;
 
        // full available width, a fifth of the available height
        setMeasuredDimension(width, height);

        //now calculate the size of each child
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width/5 - 2, MeasureSpec.EXACTLY);
        // Every child gets the same exact specs: with widthSize 1000 and heightSize 1500 the strip
        // is 1000 by 300 and each column is 1000/5 - 2 = 198 by 300.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        //allocate the size of all children
        if(_inView != null)
            _inView.measure(widthMeasureSpec, heightMeasureSpec);
        if(_nearLeft != null)
            _nearLeft.measure(widthMeasureSpec, heightMeasureSpec);
        if(_nearRight != null)
            _nearRight.measure(widthMeasureSpec, heightMeasureSpec);
        if(_farLeft != null)
            _farLeft.measure(widthMeasureSpec, heightMeasureSpec);
        if(_farRight != null)
            _farRight.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Bounds come from the measured width rather than l and r, so they are relative to this
        // group; for width 1000, inView spans 401 to 599, the same 198 pixels it was measured to.
        if(_inView != null)
            _inView.layout(getMeasuredWidth() * 2 / 5 + 1, 0, getMeasuredWidth() * 3 / 5 - 1, getMeasuredHeight());
        if(_nearRight != null)
            _nearRight.layout(getMeasuredWidth() * 3 / 5 + 1, 0, getMeasuredWidth() * 4 / 5 - 1, getMeasuredHeight());
        if(_nearLeft != null)
            _nearLeft.layout(getMeasuredWidth() * 1 / 5 + 1, 0, getMeasuredWidth() * 2 / 5 - 1, getMeasuredHeight());
        if(_farLeft != null)
            _farLeft.layout(1, 0, getMeasuredWidth() * 1 / 5 - 1, getMeasuredHeight());
        if(_farRight != null)
            _farRight.layout(getMeasuredWidth() * 4 / 5 + 1, 0, getMeasuredWidth() - 1, getMeasuredHeight());
    }

    public void setMaxSize(Dimension maxDimension)
    {
        // All five views are dereferenced here without checks, so each must be set before this is
        // called.
        _inView.setMaxSize(maxDimension);
        _nearRight.setMaxSize(maxDimension);
        _nearLeft.setMaxSize(maxDimension);
        _farRight.setMaxSize(maxDimension);
        _farLeft.setMaxSize(maxDimension);
    }
}
