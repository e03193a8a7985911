/*
 * Screen that shows the app's acknowledgement text, read from a raw resource and rendered as HTML
 * in a scrolling text view. The constructor pulls DeviceUtils, ChromeCustomization and FontUtils
 * from the application graph. onCreate uses ChromeCustomization to theme the action bar, status
 * bar and window background before loading the text. When no navigation bar style is configured, a
 * plain title replaces the styled custom view, and the home button is mapped to back navigation.
 */
package com.elvifen.library.library.settings;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeTextView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.FontUtils;

import java.io.InputStream;

import javax.inject.Inject;

public class AcknowledgementActivity extends DpsActivity {

    public AcknowledgementActivity() {
        // Injection at construction makes the fields ready before onCreate; it relies on the
        // application and its graph existing when the system creates the activity.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledgement);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A non-null descriptor switches the bar to a custom title view styled from it; each color
        // or drawable inside it is applied only when present.
        ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (csd != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            if (csd.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
            }

            ChromeTextView titleView = new ChromeTextView(getBaseContext());
            titleView.setText(R.string.acknowledgements);
            titleView.setCustomStyle(csd, _fontUtils);
            actionBar.setCustomView(titleView);

            Drawable backArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
            if (backArrow != null) {
                actionBar.setHomeAsUpIndicator(backArrow);
            }

            ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null) {
                Window window = getWindow();
                // The flag lets the window paint its own status bar color; setStatusBarColor
                // exists only from API 21, hence the version check.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                }
            }
        }
        else {
            actionBar.setTitle(R.string.acknowledgements);
        }

        // Placed outside the style branch, so orientation is applied whether or not any chrome
        // style exists.
        _deviceUtils.setOrientation(this);

        ChromeStyleDescriptor app_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        if (app_ccsd != null)
            if (app_ccsd.backgroundColor != null)
                getWindow().setBackgroundDrawable(new ColorDrawable(app_ccsd.backgroundColor));

        Spanned result;
        try {
            ChromeTextView textView = (ChromeTextView) findViewById(R.id.text_view);
            textView.setMovementMethod(new ScrollingMovementMethod());
            // The text view is registered under the SETTINGS type, the same type whose descriptor
            // colors the window background just above.
            _chromeCustomization.registerViews(ChromeViewType.SETTINGS, textView);

            Resources res = getResources();
            InputStream is = res.openRawResource(R.raw.acknowledgement);
            byte[] data;
            try {
                // available() sizes the buffer for the resource and a single read call is issued
                // into it; the finally block closes the stream even when reading throws.
                data = new byte[is.available()];
                is.read(data);
            } finally {
                is.close();
            }
            // Bytes are decoded with the platform default charset.
            String text = new String(data);

            // API 24 and later use the overload that takes a mode, here legacy; older versions
            // only have the one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(text);
            }
            textView.setText(result);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Failed to display acknowledgement.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home triggers back navigation, but the call still falls through to super, whose
            // result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


}
