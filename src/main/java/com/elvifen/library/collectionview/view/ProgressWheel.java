package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress wheel: a rim circle with a bar arc over it. Until a progress value arrives it
 * is indeterminate and a short arc spins; from then on it is determinate and the arc grows
 * clockwise from the top to the progress (0 to 1), animating towards new values unless they are
 * set immediately.
 */
public class ProgressWheel extends View {

    /** Reports drawn progress. Both calls come from drawing, on the UI thread. */
    public interface ProgressCallback {
        void onProgressUpdate(float progress);

        /** Called once, on the first frame that draws determinate progress. */
        void onStartedDrawingDeterminateProgress();
    }

    private static final float SPIN_DEGREES_PER_SECOND = 270f;
    private static final float SPIN_ARC_DEGREES = 90f;
    /** Progress fraction animated per second. */
    private static final float PROGRESS_PER_SECOND = 1.5f;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private ProgressCallback _callback = null;
    private boolean _determinate = false;
    private boolean _reportedDeterminate = false;
    private float _drawnProgress = 0f;
    private float _targetProgress = 0f;
    private float _spinStart = 0f;
    private long _lastFrameTime = 0L;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float barWidth = 3 * context.getResources().getDisplayMetrics().density;
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(barWidth);
        _barPaint.setColor(0xCC000000);
        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(barWidth);
        _rimPaint.setColor(0x33000000);
    }

    public void setBarColor(int color) {
        _barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        _rimPaint.setColor(color);
        invalidate();
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    public boolean isDeterminate() {
        return _determinate;
    }

    /** Animates towards the progress, clamped to 0..1; the wheel becomes determinate. */
    public void setProgress(float progress) {
        _determinate = true;
        _targetProgress = clamp(progress);
        invalidate();
    }

    /** Jumps to the progress without animating. */
    public void setImmediateProgress(float progress) {
        _determinate = true;
        _targetProgress = clamp(progress);
        _drawnProgress = _targetProgress;
        invalidate();
    }

    private static float clamp(float progress) {
        return Math.max(0f, Math.min(1f, progress));
    }

    /** No room of its own: the size the parent sets exactly (PinView rings its icon with it), else none. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();
        float seconds = _lastFrameTime == 0L ? 0f : (now - _lastFrameTime) / 1000f;
        _lastFrameTime = now;

        float inset = _barPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        _bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawArc(_bounds, 0, 360, false, _rimPaint);

        boolean animating;
        if (_determinate) {
            if (!_reportedDeterminate) {
                _reportedDeterminate = true;
                if (_callback != null) {
                    _callback.onStartedDrawingDeterminateProgress();
                }
            }
            float step = PROGRESS_PER_SECOND * seconds;
            float previous = _drawnProgress;
            if (_drawnProgress < _targetProgress) {
                _drawnProgress = Math.min(_targetProgress, _drawnProgress + step);
            } else if (_drawnProgress > _targetProgress) {
                _drawnProgress = Math.max(_targetProgress, _drawnProgress - step);
            }
            if (previous != _drawnProgress && _callback != null) {
                _callback.onProgressUpdate(_drawnProgress);
            }
            canvas.drawArc(_bounds, -90, 360 * _drawnProgress, false, _barPaint);
            animating = _drawnProgress != _targetProgress;
        } else {
            _spinStart = (_spinStart + SPIN_DEGREES_PER_SECOND * seconds) % 360f;
            canvas.drawArc(_bounds, _spinStart - 90, SPIN_ARC_DEGREES, false, _barPaint);
            animating = true;
        }

        if (animating) {
            postInvalidateOnAnimation();
        } else {
            _lastFrameTime = 0L;
        }
    }
}
