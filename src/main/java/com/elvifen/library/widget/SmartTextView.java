/*
 * A TextView with subpixel, antialiased text that hides itself when it has no text or no room for
 * one line. Otherwise it caps its line count to the number of lines that fit the offered height.
 */
package com.elvifen.library.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * SmartTextView sets visibility based on its height and text.
 */
public class SmartTextView extends TextView {
    public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Subpixel positioning and antialiasing
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken without checking the spec's mode.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the number of lines that will actually fit
        float fittingLines = (measuredHeight + getLineSpacingExtra()) / getLineHeight();

        // Spacing extra is added because the last line needs none. For example, height 100, extra
        // 4 and line height 26 give 104 / 26 = 4 lines. A result of 1.5 caps the view at one line,
        // and exactly 1 changes nothing.
        if (fittingLines > 1)
            setMaxLines((int) fittingLines);
        else if (fittingLines < 1)
            setVisibility(INVISIBLE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Null or empty text removes the view from layout. Any other text shows it again, which
        // also undoes an INVISIBLE set while measuring.
        if (text == null || text.length() == 0)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
        // Forces a new measure so the line cap and visibility are recomputed for the new text.
        requestLayout();
    }
}
