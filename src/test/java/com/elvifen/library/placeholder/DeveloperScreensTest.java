package com.elvifen.library.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.preflightview.PreflightTestApplication;
import com.elvifen.library.proofing.ProofingActivity;
import com.elvifen.library.utils.PreferencesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The test settings screen (TestActivity) and the proofing screen the proofing notification opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreflightTestApplication.class)
public class DeveloperScreensTest
{
	@Test
	public void testSettingCheckedOnTheTestScreenIsStoredAndShownByTheTestService()
	{
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		ListFragment settings = (ListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.test_settings_container);
		settings.getListView().performItemClick(null, TestSetting.FILL_SCREEN.ordinal(), 0);
		controller.pause();

		PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
		assertTrue(preferences.getBoolean("EnableArticleFillScreen", false));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TestService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void stoppingProofingTellsTheProofingService()
	{
		ProofingActivity activity = Robolectric.buildActivity(ProofingActivity.class).setup().get();
		LinearLayout layout = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		((Button) layout.getChildAt(2)).performClick();

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("dps.action.DISABLE_PROOFING", service.getAction());
		assertEquals("com.elvifen.library.proofing.ProofingService", service.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
