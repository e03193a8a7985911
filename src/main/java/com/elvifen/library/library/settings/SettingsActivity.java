/*
 * Screen that hosts a SettingsFragment in the activity's content area, with an action bar and
 * status bar themed from ChromeCustomization. The constructor fills the injected fields from the
 * application graph. onCreate styles the bar and applies orientation, then creates the fragment,
 * injects it from the same graph and swaps it in. Unlike the acknowledgement screen, it sets no
 * layout of its own and shows a custom title only when the navigation style has a primary color.
 */
package com.elvifen.library.library.settings;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeTextView;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.FontUtils;

import javax.inject.Inject;

/**
 * A {@link DpsActivity} that presents a {@link SettingsFragment}
 */
public class SettingsActivity extends DpsActivity {


    public SettingsActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (csd != null) {
            if (csd.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
            }

            // Without a primary color the custom title and back arrow are skipped and the default
            // title is used, though any background color set above still applies.
            if (csd.primaryColor != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                ChromeTextView titleView = new ChromeTextView(getBaseContext());
                titleView.setText(R.string.menu_settings);
                titleView.setCustomStyle(csd, _fontUtils);

                actionBar.setCustomView(titleView);

                Drawable backArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
                if (backArrow != null) {
                    actionBar.setHomeAsUpIndicator(backArrow);
                }
            }
            else {
                actionBar.setTitle(R.string.menu_settings);
            }

            // The status bar style is read only when a navigation bar style exists; with no
            // navigation style the status bar is left untouched.
            ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                }
            }
        }
        else {
            actionBar.setTitle(R.string.menu_settings);
        }

        _deviceUtils.setOrientation(this);

        final SettingsFragment fragment = new SettingsFragment();
        // Injected explicitly because the fragment is created with new rather than obtained from
        // the graph.
        MainApplication.getApplication().getApplicationGraph().inject(fragment);

        // replace puts the fragment straight into the system content container, so no layout is
        // needed; each onCreate, including a recreation, adds a new fragment in place of whatever
        // is there.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
