package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its image cut to the largest circle that fits. With the highlight on, a
 * dark veil covers the circle so a control drawn over it (the splash screen's retry button)
 * stands out.
 */
public class CircularImageView extends ImageView {

    private final Path _clip = new Path();
    private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _highlightEnabled = false;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _highlightPaint.setColor(0x80000000);
    }

    public void setHightlightEnabled(boolean enabled) {
        if (_highlightEnabled != enabled) {
            _highlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        _clip.reset();
        _clip.addCircle(cx, cy, radius, Path.Direction.CW);

        int save = canvas.save();
        canvas.clipPath(_clip);
        super.onDraw(canvas);
        if (_highlightEnabled) {
            canvas.drawCircle(cx, cy, radius, _highlightPaint);
        }
        canvas.restoreToCount(save);
    }
}
