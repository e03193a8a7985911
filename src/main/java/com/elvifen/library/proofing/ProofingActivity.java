/*
 * Builds a vertical screen in code with the proofing title, the subtext and a stop button. Tapping
 * stop sends the disable action to ProofingService and closes the screen at once.
 */
package com.elvifen.library.proofing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvifen.library.R;

/**
 * Opened from the proofing service's notification: says that proofing is on and lets the user
 * stop it, which unregisters the mDNS service and stops ProofingService.
 */
public class ProofingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView title = new TextView(this);
        title.setText(R.string.proofing_notification_title);
        TextView text = new TextView(this);
        text.setText(R.string.proofing_notification_subtext);

        Button stop = new Button(this);
        stop.setText(R.string.proofing_stop);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("dps.action.DISABLE_PROOFING");
                // Setting the package and class makes the intent explicit, so only ProofingService
                // receives the disable action.
                intent.setClassName(ProofingService.PACKAGE_NAME, ProofingService.CANONICAL_CLASS_NAME);
                startService(intent);
                // The screen closes without waiting for the service; startService returns before
                // the intent is handled.
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(text);
        layout.addView(stop);
        setContentView(layout);
    }
}
