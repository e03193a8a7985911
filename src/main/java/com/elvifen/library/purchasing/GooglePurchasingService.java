/*
 * doPurchase asks the billing client for a buy intent, registers a PendingPurchase under a fresh
 * request code, launches the store screen from the activity and blocks on that purchase's latch.
 * handleActivityResult looks the request code up, fills in the answer and releases the latch.
 * cancelPurchases releases every waiter, which then returns the default USER_CANCELLED answer. The
 * pending map is the state these threads share, and every access to it is locked.
 */
package com.elvifen.library.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DpsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Purchasing through Google Play's in-app billing: the store's buy screen is started for a result,
 * and its answer (purchase data and signature) comes back through handleActivityResult.
 */
public class GooglePurchasingService extends PurchasingService
{
	/** Above the request codes DpsActivity hands out for Cordova (0 to 1023). */
	private static final int FIRST_REQUEST_CODE = 0x1000;

	/**
	 * Created on the first getBilling call and reused after that.
	 */
	private InAppBillingService _billing = null;
	/**
	 * Read and incremented under the map's lock, so each purchase gets its own code, e.g. 0x1000,
	 * then 0x1001.
	 */
	private int _nextRequestCode = FIRST_REQUEST_CODE;
	/** Purchases waiting for the store's answer, by request code. Guarded by itself. */
	private final Map<Integer, PendingPurchase> _pendingPurchases = new HashMap<Integer, PendingPurchase>();

	private static final class PendingPurchase
	{
		final String productId;
		/**
		 * A single countDown, from handleActivityResult or cancelPurchases, releases the thread
		 * blocked in doPurchase.
		 */
		final CountDownLatch answered = new CountDownLatch(1);
		/**
		 * Stays as the answer when the latch is released without a filled-in result: on cancel, on
		 * a result code other than RESULT_OK, or on a null intent.
		 */
		PurchaseResponse response = new PurchaseResponse(Response.USER_CANCELLED, null);

		PendingPurchase(String productId)
		{
			this.productId = productId;
		}
	}

	public GooglePurchasingService()
	{
	}

	/**
	 * Synchronized so that two threads cannot each create a client.
	 */
	private synchronized InAppBillingService getBilling()
	{
		if (_billing == null)
		{
			_billing = new InAppBillingService(MainApplication.getAppContext());
		}
		return _billing;
	}

	@Override
	public PurchaseResponse doPurchase(DpsActivity activity, String productId)
	{
		Bundle buyIntent = getBilling().getBuyIntent(activity.getPackageName(), productId);
		// A missing response code counts as an error.
		int code = buyIntent.getInt(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_ERROR);
		PendingIntent pendingIntent = buyIntent.getParcelable(InAppBillingService.BUY_INTENT);
		if (code != InAppBillingService.BILLING_RESPONSE_RESULT_OK || pendingIntent == null)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Store answered %d to the purchase of %s", code, productId);
			return new PurchaseResponse(toResponse(code), null);
		}

		PendingPurchase pending = new PendingPurchase(productId);
		int requestCode;
		synchronized (_pendingPurchases)
		{
			requestCode = _nextRequestCode++;
			_pendingPurchases.put(requestCode, pending);
		}
		try
		{
			// The request code is registered before launching, so even a fast answer finds its
			// entry.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			pending.answered.await();
		}
		catch (IntentSender.SendIntentException e)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, e, "Failed to start the store's purchase of %s", productId);
			pending.response = new PurchaseResponse(Response.ERROR, null);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag, and the purchase returns whatever answer it holds.
			Thread.currentThread().interrupt();
		}
		finally
		{
			synchronized (_pendingPurchases)
			{
				// Drops the entry on every exit; after handleActivityResult or cancelPurchases has
				// already removed it, this does nothing.
				_pendingPurchases.remove(requestCode);
			}
		}
		return pending.response;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		PendingPurchase pending;
		synchronized (_pendingPurchases)
		{
			pending = _pendingPurchases.remove(requestCode);
		}
		if (pending == null)
		{
			// Codes not in the map are other activity results, or answers already handled or
			// cancelled.
			return;
		}

		if (resultCode == Activity.RESULT_OK && intent != null)
		{
			// A RESULT_OK intent without a response code is read as OK.
			int code = intent.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
			String purchaseData = intent.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
			String signature = intent.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
			if (code == InAppBillingService.BILLING_RESPONSE_RESULT_OK && purchaseData != null)
			{
				pending.response = new PurchaseResponse(Response.OK, new Receipt(pending.productId, purchaseData, signature));
			}
			else
			{
				pending.response = new PurchaseResponse(toResponse(code), null);
			}
		}
		// Released on every path once the entry is found, whatever the result code.
		pending.answered.countDown();
	}

	@Override
	public List<Receipt> getReceipts()
	{
		Bundle owned = getBilling().getPurchases(MainApplication.getAppContext().getPackageName());
		if (owned.getInt(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_ERROR) != InAppBillingService.BILLING_RESPONSE_RESULT_OK)
		{
			return null;
		}
		List<String> items = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
		List<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		List<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		List<Receipt> receipts = new ArrayList<Receipt>();
		if (items != null && data != null)
		{
			// Items and data are paired by index up to the shorter list, e.g. 3 items and 2 data
			// give 2 receipts; a missing signature becomes null.
			for (int i = 0; i < items.size() && i < data.size(); i++)
			{
				receipts.add(new Receipt(items.get(i), data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : null));
			}
		}
		return receipts;
	}

	@Override
	public void cancelPurchases()
	{
		List<PendingPurchase> cancelled;
		synchronized (_pendingPurchases)
		{
			// Copied and cleared under the lock; the latches are released outside it.
			cancelled = new ArrayList<PendingPurchase>(_pendingPurchases.values());
			_pendingPurchases.clear();
		}
		for (PendingPurchase pending : cancelled)
		{
			pending.answered.countDown();
		}
	}

	/**
	 * Billing codes not listed here, including the error code, become ERROR.
	 */
	private static Response toResponse(int code)
	{
		switch (code)
		{
			case InAppBillingService.BILLING_RESPONSE_RESULT_OK:
				return Response.OK;
			case InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED:
				return Response.USER_CANCELLED;
			case InAppBillingService.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
				return Response.SERVICE_UNAVAILABLE;
			case InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				return Response.BILLING_UNAVAILABLE;
			case InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				return Response.ITEM_UNAVAILABLE;
			case InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				return Response.ITEM_ALREADY_OWNED;
			default:
				return Response.ERROR;
		}
	}
}
