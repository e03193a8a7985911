package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The root view of one entity (a browse page or an article) inside the CollectionView. Its
 * controller places it side by side with the others through FrameLayout margins, and stacks the
 * splash screen, paywall and update pill over its content. A content controller may size its
 * view after it was added with plain ViewGroup.LayoutParams (HtmlArticleContentViewController's
 * setMaxDimensions); they are taken as FrameLayout parameters before the children are measured.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
