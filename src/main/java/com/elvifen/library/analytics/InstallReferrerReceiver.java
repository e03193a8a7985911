/*
 * Handles the install-referrer broadcast: logs its arrival under the acquisition-tracking
 * category, then passes the context and intent unchanged to the Adobe Mobile Analytics SDK, which
 * processes the referrer.
 */
package com.elvifen.library.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        DpsLog.i(DpsLogCategory.ACQUISITION_TRACKING, "Install Referrer received.");
        Analytics.processReferrer(context, intent);
    }

}
