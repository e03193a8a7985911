/*
 * Feeds an AnalyticsEventHandler events through its looper and checks what reached the analytics
 * SDK. An action sent before the launch event and one after the privacy event with false leave no
 * trace; only the action between them is tracked, with its data, and the privacy status ends at
 * opt-out. Counts are read relative to the list's size before the test starts.
 */
package com.elvifen.library.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.elvifen.library.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * What the app hands the analytics SDK: nothing before the app has launched it, actions once it
 * has, and nothing after the reader opts out, which the SDK is told as well.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class AnalyticsEventHandlerTest
{
	/**
	 * Wraps the event in a message with what = 1 and idles the handler's looper, so the event has
	 * been handled before send returns and the next event is sent after it.
	 */
	private static void send(AnalyticsEventHandler handler, AnalyticsEvent event)
	{
		Message message = Message.obtain();
		message.what = 1;
		message.obj = event;
		handler.sendMessage(message);
		Shadows.shadowOf(handler.getLooper()).idle();
	}

	private static AnalyticsEvent action(String name)
	{
		Map<String, Object> data = new HashMap<>();
		// The name is also put in the data under dps.ban.name, which the last assertions read back
		// from the tracked action.
		data.put("dps.ban.name", name);
		return new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, name, data);
	}

	@Test
	public void tracksActionsOnlyBetweenLaunchAndOptOut() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// MainApplication keeps its context in a static field; setting it by reflection to the
		// test application keeps it from being null while the handler runs.
		Field context = MainApplication.class.getDeclaredField("_context");
		context.setAccessible(true);
		context.set(null, app);
		AnalyticsEventHandler handler = new AnalyticsEventHandler(null);
		int before = Analytics.getTrackedActions().size();

		send(handler, action("BeforeLaunch"));
		AnalyticsEvent launch = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
		launch.context = app;
		send(handler, launch);
		send(handler, action("BannerClick"));
		AnalyticsEvent optOut = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
		// configValue false on a SET_PRIVACY event is the opt-out, as the asserted OPT_OUT status
		// shows.
		optOut.configValue = false;
		send(handler, optOut);
		send(handler, action("AfterOptOut"));

		// Of the three actions sent, exactly one was added: the one between launch and opt-out.
		assertEquals(before + 1, Analytics.getTrackedActions().size());
		assertEquals("BannerClick", Analytics.getTrackedActions().get(before).getKey());
		assertEquals("BannerClick", Analytics.getTrackedActions().get(before).getValue().get("dps.ban.name"));
		assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
		handler.quit();
	}
}
