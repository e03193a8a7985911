/*
 * A fragment whose only behaviour is reporting its start and stop to the New Relic
 * ApplicationStateMonitor, plus the empty trace hook that TraceFieldInterface requires.
 */
package com.elvifen.library.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/**
 * Test fragment for browsing files on the device's sdcard.
 */
@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface {
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reported after super.onStart, with the matching stop after super.onStop, so the monitor
        // sees paired started and stopped calls.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
