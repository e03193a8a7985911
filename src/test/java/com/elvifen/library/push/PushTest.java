package com.elvifen.library.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.elvifen.library.AppStart;
import com.elvifen.library.R;
import com.elvifen.library.collectionview.CollectionActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

import contentserver.ContentServer;

/**
 * Push turned on as a publisher turns it on (PushRunner: PushEnabled true in application_settings):
 * the start checks for Play services, a token Firebase hands over is registered at the server, the
 * settings' toggle decides whether a data message is shown, and the notification opens the
 * collection with the message's data.
 */
@RunWith(PushRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTest
{
	@Test
	public void tokenIsRegisteredAndAMessageOpensTheCollection() throws Exception
	{
		ContentServer server = AppStart.startServer();
		try {
			Activity home = AppStart.launchHome();
			// no Play services on this host: the app shows Google's dialog
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(AppStart.shownTexts(dialog.getWindow().getDecorView()).toString().contains("Google Play services"));
			dialog.dismiss();

			// Firebase keeps a new token in its store (under |T|<sender id>|*), then tells the app's listener service
			Context app = RuntimeEnvironment.getApplication();
			app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789012|*", "tok-20").commit();
			Robolectric.buildService(DpsFcmListenerService.class).create().get().onNewToken("tok-20");
			Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
			String received = "[]";
			for (int i = 0; i < 50 && !received.contains("tok-20"); i++, Thread.sleep(100))
				received = new Scanner(new URL("http://127.0.0.1:8765/_received/push").openStream()).useDelimiter("\\A").next();
			assertTrue(received, received.contains("\"deviceToken\":\"tok-20\""));

			// the settings' push toggle: off, a message is not shown; on again, it is
			((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
			AppStart.follow(a -> AppStart.shownTexts(a).contains("Settings"), 5000);
			AppStart.tap(home, "Settings");
			Activity settings = AppStart.follow(a -> AppStart.shownTexts(a).contains("Notifications"), 10000);
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			RemoteMessage message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
					.addData("message", "New arrivals this week").addData("navto", "reading-room").build();
			AppStart.tap(settings, "Notifications");
			Robolectric.buildService(DpsFcmListenerService.class).create().get().onMessageReceived(message);
			assertEquals(0, shadowOf(notifications).size());
			AppStart.tap(settings, "Notifications");
			Robolectric.buildService(DpsFcmListenerService.class).create().get().onMessageReceived(message);
			Notification shownNotification = shadowOf(notifications).getNotification(0);
			assertEquals("New arrivals this week", shadowOf(shownNotification).getContentText());

			// its tap opens the collection with the message's data
			Intent tap = shadowOf(shownNotification.contentIntent).getSavedIntent();
			assertEquals(CollectionActivity.class.getName(), tap.getComponent().getClassName());
			ActivityController<CollectionActivity> tapped = Robolectric.buildActivity(CollectionActivity.class, tap).setup();
			Activity opened = tapped.get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("push", opened.getIntent().getStringExtra("dpsIntentSource"));
			assertEquals("reading-room", opened.getIntent().getStringExtra("navto"));

			// the reader leaves the app; a token Firebase refreshes then is registered all the same
			tapped.pause().stop().destroy();
			app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789012|*", "tok-21").commit();
			Robolectric.buildService(DpsFcmListenerService.class).create().get().onNewToken("tok-21");
			Robolectric.buildService(RegistrationIntentService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
			for (int i = 0; i < 50 && !received.contains("tok-21"); i++, Thread.sleep(100))
				received = new Scanner(new URL("http://127.0.0.1:8765/_received/push").openStream()).useDelimiter("\\A").next();
			assertTrue(received, received.contains("\"deviceToken\":\"tok-21\""));
		} finally {
			server.stop();
		}
	}
}
