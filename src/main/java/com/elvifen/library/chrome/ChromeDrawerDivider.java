package com.elvifen.library.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elvifen.library.utils.FontUtils;

/**
 * Divider row of the drawer. It takes the secondary color and opacity of its style, as the title
 * divider of ChromeAlertDialog does; a null descriptor or field keeps the layout's look.
 */
public class ChromeDrawerDivider extends View implements ChromeView {

    public ChromeDrawerDivider(Context context) {
        super(context);
    }

    public ChromeDrawerDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeDrawerDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            if (ccsd.secondaryColor != null) this.setBackgroundColor(ccsd.secondaryColor);
            if (ccsd.secondaryOpacity != null) this.setAlpha(ccsd.secondaryOpacity);
        }
    }
}
