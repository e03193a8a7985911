/*
 * A plain preference row styled in two steps. setCustomStyle only records the descriptor and
 * FontUtils. onBindView, run by the framework whenever the row is bound, copies font colour, face
 * and size onto the title and summary. Each field is optional; a missing one leaves that view
 * property at its framework value.
 */
package com.elvifen.library.chrome.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.utils.FontUtils;

public class ChromePreference extends Preference implements ChromeView {
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChromePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromePreference(Context context) {
        super(context);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        // Calling super first lets the framework fill title and summary text before the style
        // overrides their look.
        super.onBindView(view);

        // With no descriptor, the row is left exactly as the framework bound it.
        if (_ccsd != null) {
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            TextView summaryView = (TextView) view.findViewById(android.R.id.summary);

            if (_ccsd.fontColor != null) {
                titleView.setTextColor(_ccsd.fontColor);
                summaryView.setTextColor(_ccsd.fontColor);
            }

            if (_ccsd.fontFace != null) {
                titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
                summaryView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
            }

            // setTextSize with a single number treats it as scaled pixels, so fontSize is read as
            // sp here.
            if (_ccsd.fontSize != null) {
                titleView.setTextSize(_ccsd.fontSize);
                summaryView.setTextSize(_ccsd.fontSize);
            }
        }
    }
}
