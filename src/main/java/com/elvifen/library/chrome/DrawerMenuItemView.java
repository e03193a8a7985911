/*
 * A drawer menu entry that switches between a selected and a deselected look. setCustomStyle
 * stores the descriptor and FontUtils and applies the deselected fields at once.
 * setSelectedWithDefault and setDeselectedWithDefault later reuse that stored pair. Until
 * setCustomStyle has been given a non-null descriptor, both of them set only the default
 * background colour.
 */
package com.elvifen.library.chrome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvifen.library.R;
import com.elvifen.library.utils.FontUtils;

public class DrawerMenuItemView extends TextView implements ChromeView {
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public DrawerMenuItemView(Context context) {
        super(context);
        init(context, null);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The styled attributes are obtained and recycled without reading any value, so XML attributes
     * do not change this view.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DrawerMenuItemView);
            array.recycle();
        }
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // The descriptor is stored even when null, which sends both selection methods back to
        // their default-colour-only behaviour.
        _ccsd = ccsd;
        _fontUtils= fontUtils;

        if (ccsd != null) {
            if (ccsd.fontColor != null) this.setTextColor(ccsd.fontColor);
            if (ccsd.fontFace != null) this.setTypeface(_fontUtils.getFontFace(ccsd.fontFace));
            if (ccsd.backgroundOpacity != null) this.setAlpha(ccsd.backgroundOpacity);
            if (_ccsd.fontSize != null) this.setTextSize(_ccsd.fontSize);
        }
    }

    /**
     * For the background, primaryColor wins over defaultColor. The highlighted colour, opacity and
     * face each replace the current value only when set; otherwise the previous text colour, alpha
     * and typeface stay.
     */
    public void setSelectedWithDefault(int defaultColor) {
        if (_ccsd != null) {
            if (_ccsd.primaryColor != null) {
                this.setBackgroundColor(_ccsd.primaryColor);
            } else {
                this.setBackgroundColor(defaultColor);
            }

            if (_ccsd.fontColorHighlighted != null) {
                this.setTextColor(_ccsd.fontColorHighlighted);
            }

            if (_ccsd.fontOpacityHighlighted != null) {
                // Highlighted opacity drives the view's alpha, fading background and text
                // together.
                this.setAlpha(_ccsd.fontOpacityHighlighted);
            }

            if (_ccsd.fontFaceHighlighted != null) {
                this.setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
            }
        } else {
            this.setBackgroundColor(defaultColor);
        }
    }

    /**
     * Uses backgroundColor for the background and does not reapply fontSize. If backgroundOpacity
     * is null, alpha is left as it was. For example, after selection set alpha to 0.5, deselecting
     * keeps it at 0.5.
     */
    public void setDeselectedWithDefault(int defaultColor) {
        if (_ccsd != null) {
            if (_ccsd.backgroundColor != null) {
                this.setBackgroundColor(_ccsd.backgroundColor);
            } else {
                this.setBackgroundColor(defaultColor);
            }

            if (_ccsd.fontColor != null) this.setTextColor(_ccsd.fontColor);
            if (_ccsd.backgroundOpacity != null) this.setAlpha(_ccsd.backgroundOpacity);
            if (_ccsd.fontFace != null) this.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
        } else {
            this.setBackgroundColor(defaultColor);
        }
    }
}
