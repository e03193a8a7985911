/*
 * A list preference that keeps a style descriptor and FontUtils from setCustomStyle. It applies
 * font colour, face and size to its title and summary each time onBindView runs. Nothing changes
 * until the next bind, and a null descriptor leaves the framework's default look.
 */
package com.elvifen.library.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.utils.FontUtils;

public class ChromeListPreference extends ListPreference implements ChromeView {
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeListPreference(Context context) {
        super(context);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        // Super runs first so the row's views exist and carry default values before they are
        // restyled.
        super.onBindView(view);

        if (_ccsd != null) {
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            TextView summaryView = (TextView) view.findViewById(android.R.id.summary);

            if (_ccsd.fontColor != null) {
                titleView.setTextColor(_ccsd.fontColor);
                summaryView.setTextColor(_ccsd.fontColor);
            }

            // The font name is resolved once for each view, so title and summary always get the
            // same face.
            if (_ccsd.fontFace != null) {
                titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
                summaryView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
            }

            if (_ccsd.fontSize != null) {
                titleView.setTextSize(_ccsd.fontSize);
                summaryView.setTextSize(_ccsd.fontSize);
            }
        }
    }
}
