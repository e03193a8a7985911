package com.elvifen.library.purchasing;

import android.content.Intent;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationOwner;
import com.elvifen.library.operation.OperationOwnerDelegate;
import com.elvifen.library.operation.PurchaseOperation;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * An app store's purchasing. purchase starts a PurchaseOperation, which buys through doPurchase,
 * then hands the receipt to the entitlement server.
 */
public abstract class PurchasingService implements OperationOwner
{
	/** The store's answer to a purchase. */
	public enum Response
	{
		OK,
		USER_CANCELLED,
		SERVICE_UNAVAILABLE,
		BILLING_UNAVAILABLE,
		ITEM_UNAVAILABLE,
		ITEM_ALREADY_OWNED,
		ERROR
	}

	public static class PurchaseResponse
	{
		public final Response	response;
		/** The store's receipt; null unless the purchase went through. */
		public Receipt			receipt;

		public PurchaseResponse(Response response, Receipt receipt)
		{
			this.response = response;
			this.receipt = receipt;
		}
	}

	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	/**
	 * Starts the purchase of the product on the background executor and returns its operation.
	 */
	public PurchaseOperation purchase(DpsActivity activity, String productId)
	{
		synchronized (this)
		{
			// Made with new by ApplicationModule, so the services are injected on first use.
			if (_operationFactory == null)
			{
				MainApplication.getApplication().getApplicationGraph().inject(this);
			}
		}
		PurchaseOperation operation = _operationFactory.createPurchaseOperation(this, productId, activity);
		try
		{
			operation.start(_executor);
		}
		catch (Operation.DoubleStartException e)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, e, "Unexpected double start");
		}
		return operation;
	}

	/**
	 * Buys the product from the store; blocks until the store answers. Never called on the UI
	 * thread.
	 */
	public abstract PurchaseResponse doPurchase(DpsActivity activity, String productId);

	/** The receipts of what the store says this user owns; null when the store cannot tell. */
	public abstract List<Receipt> getReceipts();

	/** Gives up every purchase still waiting for the store's answer. */
	public abstract void cancelPurchases();

	/** Every activity result passes here; the store's purchase answers are picked out. */
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent intent);

	// ****************************************
	// *  OperationOwner implementation       *
	// ****************************************

	@Override
	public Operation<?> getCurrentStateChangingOperation()
	{
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation)
	{
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation)
	{
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key)
	{
		return _operationOwnerDelegate.validateKey(key);
	}
}
