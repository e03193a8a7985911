/*
 * A TextView that takes colour, typeface and size from a style descriptor, choosing which
 * descriptor fields to use by one of three text types. setCustomStyle reads the stored type at the
 * moment it runs, so setTextType must be called first. Changing the type afterwards does not
 * restyle the view until setCustomStyle runs again.
 */
package com.elvifen.library.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvifen.library.utils.FontUtils;

public class ChromeTextView extends TextView implements ChromeView {
    public static int TYPE_REGULAR = 1;
    public static int TYPE_HIGHLIGHT = 2;
    public static int TYPE_HYPERLINK = 3;

    /**
     * Starts as regular, so the plain fontColor and fontFace apply unless the type is changed. Any
     * value other than highlight or hyperlink also takes the regular branch.
     */
    private int _textType = TYPE_REGULAR;

    public ChromeTextView(Context context) {
        super(context);
    }

    public ChromeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            if (_textType == TYPE_HIGHLIGHT) {
                if (ccsd.fontColorHighlighted != null) this.setTextColor(ccsd.fontColorHighlighted);
                if (ccsd.fontFaceHighlighted != null) this.setTypeface(fontUtils.getFontFace(ccsd.fontFaceHighlighted));
            }  else if (_textType == TYPE_HYPERLINK) {
                if (ccsd.hyperlinkFontColor != null) this.setTextColor(ccsd.hyperlinkFontColor);
                if (ccsd.hyperlinkFontFace != null) this.setTypeface(fontUtils.getFontFace(ccsd.hyperlinkFontFace));
            }  else {
                if (ccsd.fontColor != null) this.setTextColor(ccsd.fontColor);
                if (ccsd.fontFace != null) this.setTypeface(fontUtils.getFontFace(ccsd.fontFace));
            }

            // Size is applied for every text type, after the branch, and is skipped when the
            // descriptor has none.
            if (ccsd.fontSize != null) this.setTextSize(ccsd.fontSize);
        }
    }

    public void setTextType(int textType) {
        _textType = textType;
    }
}
