package com.elvifen.library.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.elvifen.library.AppStart;
import com.elvifen.library.NewProcessRunner;
import com.elvifen.library.R;
import com.elvifen.library.proofing.ProofingActivity;
import com.elvifen.library.proofing.ProofingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The developer screens, which nothing on the app's own screens leads to (the drawer never lists
 * its TEST_ACTIVITY item, and no code of the app starts ProofingService): each is reached as a
 * developer reaches it, by an intent to its service, whose notification opens the screen.
 */
@RunWith(NewProcessRunner.class)
public class DeveloperScreensTest
{
	@Before
	public void setUp()
	{
		// A device has an ANDROID_ID, the analytics' visitor id (as in AppStart.launch).
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7d3c9b2468");
	}

	/** The intent the service's notification opens, after the system ran the service with intent. */
	private static Intent notificationIntent(ServiceController<? extends Service> service, Intent intent, int id)
	{
		service.withIntent(intent).startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		assertTrue(notification != null);
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** The intent the app started last for a service. */
	private static Intent startedService()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void aSettingSwitchedOnByIntentIsShownCheckedAndSwitchedOffOnTheTestScreen()
	{
		ServiceController<TestService> service = Robolectric.buildService(TestService.class).create();
		Intent open = notificationIntent(service, new Intent("FILL_SCREEN"), 7357);
		ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class, open).setup();
		ListView list = ((ListFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.test_settings_container)).getListView();
		int row = TestSetting.FILL_SCREEN.ordinal();
		assertTrue(list.isItemChecked(row));

		list.performItemClick(list.getChildAt(row), row, row);
		screen.pause().stop().destroy();
		// Leaving the screen stored the setting off and told the service, which, with none on, stops.
		Intent update = startedService();
		assertEquals(TestService.class.getName(), update.getComponent().getClassName());
		assertTrue(shadowOf(Robolectric.buildService(TestService.class, update).create().get()).isStoppedBySelf());
	}

	@Test
	public void stopProofingOnTheProofingScreenStopsTheProofingService()
	{
		ServiceController<ProofingService> service = Robolectric.buildService(ProofingService.class).create();
		Intent open = notificationIntent(service, new Intent("dps.action.ENABLE_PROOFING"), 40083);
		Activity screen = Robolectric.buildActivity(ProofingActivity.class, open).setup().get();
		assertEquals("[Proofing is on, This device can receive content from your desktop., Stop proofing]", AppStart.shownTexts(screen).toString());

		AppStart.tap(screen, "Stop proofing");
		assertTrue(screen.isFinishing());
		Intent stop = startedService();
		assertEquals("dps.action.DISABLE_PROOFING", stop.getAction());
		service.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
