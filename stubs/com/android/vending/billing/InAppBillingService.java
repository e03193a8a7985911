package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Google Play's in-app billing service (version 3), which the registry does not serve
 * and which needs the Play store app: there is no store on this machine. It keeps the service's
 * bundle keys and response codes, and answers every request as a store that cannot bill: no buy
 * intent, no owned purchases. Nothing is ever paid through it; only a test (code in src/test, in
 * this package) may put a store behind it.
 */
public class InAppBillingService
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/** What a store would answer. */
	interface Store
	{
		Bundle getBuyIntent(String packageName, String productId);

		Bundle getPurchases(String packageName);
	}

	/** Null: no store. Set only by tests in this package. */
	static Store store = null;

	public InAppBillingService(Context context)
	{
	}

	/** A bundle with RESPONSE_CODE and, when it is OK, the BUY_INTENT (a PendingIntent) to start. */
	public Bundle getBuyIntent(String packageName, String productId)
	{
		Store current = store;
		return current != null ? current.getBuyIntent(packageName, productId) : unavailable();
	}

	/** A bundle with RESPONSE_CODE and, when it is OK, the owned items, their data and signatures. */
	public Bundle getPurchases(String packageName)
	{
		Store current = store;
		return current != null ? current.getPurchases(packageName) : unavailable();
	}

	private static Bundle unavailable()
	{
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		return bundle;
	}
}
