package com.elvifen.library.placeholder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvifen.library.R;

/**
 * The test screen (the drawer's test item and TestService's notification open it): the test
 * settings above a download test.
 */
public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout settings = new FrameLayout(this);
        settings.setId(R.id.test_settings_container);
        layout.addView(settings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout download = new FrameLayout(this);
        download.setId(R.id.test_download_container);
        layout.addView(download, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        // On recreation the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.test_settings_container, new TestSettingsFragment())
                    .add(R.id.test_download_container, new TestDpsDownloadTaskFragment())
                    .commit();
        }
    }
}
