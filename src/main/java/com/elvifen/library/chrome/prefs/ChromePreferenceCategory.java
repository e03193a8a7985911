/*
 * A preference category header that styles only its title, taking the style from setCustomStyle
 * and applying it in onBindView on the next bind. It uses the highlighted colour and face plus the
 * shared font size.
 */
package com.elvifen.library.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.utils.FontUtils;

public class ChromePreferenceCategory extends PreferenceCategory implements ChromeView {
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChromePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromePreferenceCategory(Context context) {
        super(context);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (_ccsd != null) {
            // Only the title is restyled; any summary view keeps its default look.
            TextView titleView = (TextView) view.findViewById(android.R.id.title);

            // The other preferences use fontColor and fontFace, but the header takes the
            // highlighted pair. A descriptor with only plain font fields therefore leaves the
            // header's colour and face at their defaults.
            if (_ccsd.fontColorHighlighted != null) {
                titleView.setTextColor(_ccsd.fontColorHighlighted);
            }

            if (_ccsd.fontFaceHighlighted != null) {
                titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
            }

            if (_ccsd.fontSize != null) {
                titleView.setTextSize(_ccsd.fontSize);
            }
        }
    }
}
