package com.elvifen.library.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elvifen.library.utils.FontUtils;

/**
 * The drawer panel of the collection screen (R.id.drawer in layout/activity_collection), which
 * DrawerAdapter registers for the app-menu style. It takes the style's background color; a null
 * descriptor or color keeps the layout's background. The rows style themselves.
 */
public class ChromeDrawerContainer extends FrameLayout implements ChromeView {

    public ChromeDrawerContainer(Context context) {
        super(context);
    }

    public ChromeDrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeDrawerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null && ccsd.backgroundColor != null) {
            this.setBackgroundColor(ccsd.backgroundColor);
        }
    }
}
