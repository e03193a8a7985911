/*
 * Pill-shaped layout that shows an update prompt and reacts to taps. A single tap reported through
 * the gesture listener calls performClick(), which reaches the click listener set in the
 * constructor. That listener forwards to the view controller only when one has been set.
 * setCustomStyle() restyles the child views with ids refresh_icon and pill_text from a
 * ChromeStyleDescriptor, applying each property only when it is non-null.
 */
package com.elvifen.library.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.collectionview.controller.AbstractEntityViewController;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.utils.FontUtils;

/**
 * The UpdatePill is a custom {@link RelativeLayout} view that looks like a
 * a pill shape, and is used to indicate to the user to download an update.
 * <p>
 * If an {@link AbstractEntityViewController} is set, upon {@link UpdatePill} being
 * tapped, its onUpdatePillTapped() will be called.
 * 
 */
public class UpdatePill extends RelativeLayout implements ChromeView, HasOnGestureListener {

    /**
     * Vertical padding in density-independent pixels, converted to physical pixels when a font
     * size is styled.
     */
    private final int UPDATE_PADDING = 20; // DP value;
    /**
     * Stays null until setViewController() is called; taps are ignored while it is null.
     */
    private AbstractEntityViewController _viewController;
    private OnGestureListener _gestureListener;
    
    public void setViewController(AbstractEntityViewController viewController) {
        this._viewController = viewController;
    }

    
    public UpdatePill(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        addOnClickListener();
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            
            @Override
            public boolean onUp(MotionEvent ev) {
                return true;
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Routing the tap through performClick() runs the click listener set above and the
                // view's standard click handling, instead of calling the controller directly.
                UpdatePill.this.performClick();
                return true;
            }
            
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        };
    }

    private void addOnClickListener() {
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        ImageView refreshIcon = (ImageView) findViewById(R.id.refresh_icon);
        TextView pillText = (TextView) findViewById(R.id.pill_text);
        // A null descriptor leaves the current styling untouched.
        if (ccsd == null) {
            return;
        }

        if (ccsd.fontColor != null) {
            pillText.setTextColor(ccsd.fontColor.intValue());
        }
        if (ccsd.fontFace != null) {
            pillText.setTypeface(fontUtils.getFontFace(ccsd.fontFace));
        }
        if (ccsd.fontSize != null) {
            pillText.setTextSize(ccsd.fontSize.intValue());
            // Edits this pill's own layout params, so the pill must already have them from its
            // parent.
            ViewGroup.LayoutParams p = getLayoutParams();
            // Scales by the logical display density. For example, at density 2 this gives 20 * 2 =
            // 40 px.
            int padding = Math.round(UPDATE_PADDING * getContext().getResources().getDisplayMetrics().density);
            // Height becomes the text size in pixels plus the padding; text 28 px tall at density
            // 2 gives 28 + 40 = 68 px.
            p.height = Math.round(pillText.getTextSize() + padding);
            setLayoutParams(p);
            requestLayout();
        }
        if (ccsd.primaryColor != null) {
            // color tint applied only to the refresh icon
            refreshIcon.setColorFilter(ccsd.primaryColor.intValue());
        }
        // Opacity is applied only together with a background color; an opacity given alone is
        // ignored.
        if (ccsd.backgroundColor != null) {
            Drawable background = this.getBackground();
            // SRC_IN keeps the background drawable's shape and alpha but replaces its color with
            // the style color.
            background.setColorFilter(ccsd.backgroundColor.intValue(), PorterDuff.Mode.SRC_IN);
            if (ccsd.backgroundOpacity != null) {
                // Opacity is scaled to the 0–255 alpha range and truncated, so 0.5 gives (int)
                // 127.5 = 127.
                background.setAlpha((int) (255 * ccsd.backgroundOpacity));
            }
        }
    }
}
