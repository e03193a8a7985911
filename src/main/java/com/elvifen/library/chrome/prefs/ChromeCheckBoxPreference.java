/*
 * A checkbox preference that takes its style in setCustomStyle but applies it only when the
 * framework binds the row in onBindView. So setCustomStyle must come before the row is bound; a
 * later call shows on the next bind. Title and summary get the font colour, face and size. The
 * checkbox gets the secondary colour and opacity.
 */
package com.elvifen.library.chrome.prefs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.utils.FontUtils;

public class ChromeCheckBoxPreference extends CheckBoxPreference implements ChromeView {
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromeCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChromeCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        // Super binds first so the title, summary and checkbox hold their default state before
        // being overridden.
        super.onBindView(view);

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

            if (_ccsd.fontSize != null) {
                titleView.setTextSize(_ccsd.fontSize);
                summaryView.setTextSize(_ccsd.fontSize);
            }

            // The checkbox found under the platform id is cast to AppCompatCheckBox, so the bound
            // layout must supply that widget type there.
            AppCompatCheckBox checkboxView = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
            if (_ccsd.secondaryColor != null) {
                // setButtonTintList is available from API 21; older devices swap the button
                // drawable for a flat colour instead.
                if (Build.VERSION.SDK_INT >= 21) {
                    // The negated state_checked marks the unchecked state. Both states map to the
                    // same secondaryColor, so the tint stays the same when the box is toggled.
                    ColorStateList csl = new ColorStateList(new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                    }, new int[]{
                        _ccsd.secondaryColor,
                        _ccsd.secondaryColor
                    });
                    checkboxView.setButtonTintList(csl);
                } else {
                    // Hack to force secondary color on pre API 21 devices
                    checkboxView.setButtonDrawable(new ColorDrawable(_ccsd.secondaryColor));
                }
            }

            // This opacity fades only the checkbox, not the title or summary.
            if (_ccsd.secondaryOpacity != null) {
                checkboxView.setAlpha(_ccsd.secondaryOpacity);
            }
        }
    }
}
