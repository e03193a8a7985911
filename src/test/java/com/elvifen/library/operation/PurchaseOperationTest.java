package com.elvifen.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.os.Bundle;

import com.elvifen.library.R;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.entitlement.EntitlementException;
import com.elvifen.library.entitlement.EntitlementTestApplication;
import com.elvifen.library.purchasing.GooglePurchasingService;
import com.elvifen.library.utils.DpsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A purchase through Google Play billing, which has no store on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EntitlementTestApplication.class)
public class PurchaseOperationTest
{
	public static class StoreActivity extends DpsActivity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
			super.onCreate(savedInstanceState);
		}
	}

	@Test
	public void aPurchaseIsAnsweredUnpaidAndNothingReachesTheEntitlementServer() throws Throwable
	{
		StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();

		PurchaseOperation purchase = new PurchaseOperation("issue-1", activity);
		purchase._purchasingService = new GooglePurchasingService();
		// No entitlement service: a receipt handed on would fail the test with a NullPointerException.
		purchase._entitlementService = null;
		try
		{
			purchase.doWork();
			fail("purchase passed without a store");
		}
		catch (EntitlementException e)
		{
			assertEquals(ViewerExceptionCode.STORE_ERROR, e.getErrorCode());
		}

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_billing_unavailable), Shadows.shadowOf(alert).getMessage().toString());
	}
}
