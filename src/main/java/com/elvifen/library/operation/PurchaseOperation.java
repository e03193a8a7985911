/*
 * Runs one in-app purchase for a product ID and records the resulting receipt with the entitlement
 * service. doWork asks the purchasing service to buy and turns any response except OK or
 * ITEM_ALREADY_OWNED into an EntitlementException with a matching code. For an already-owned item
 * it looks the receipt up through getReceipts. It then adds the receipt, clears non-entitlements
 * and refreshes entitlements for this product. Where the user should be told, an alert dialog is
 * posted to the activity's UI thread before the exception propagates.
 */
package com.elvifen.library.operation;

import android.app.AlertDialog;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementException;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.purchasing.Receipt;
import com.elvifen.library.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PurchaseOperation extends Operation<Void> {
    /**
     * The services are not set here; doWork depends on them having been injected first.
     */
    protected PurchaseOperation(String productId, DpsActivity activity) {
        super(true);
        _productId = productId;
        _activity = activity;
    }

    // region Injected
    @SuppressWarnings("InstanceVariableMayNotBeInitializedByReadObject")
    @Inject
    PurchasingService _purchasingService;

    @SuppressWarnings("InstanceVariableMayNotBeInitializedByReadObject")
    @Inject
    EntitlementService _entitlementService;
    // endregion

    private final String _productId;
    private final DpsActivity _activity;

    @Override
    protected void doWork() throws Throwable {
        // Fails before contacting the store when the purchasing service was never injected.
        if (_purchasingService == null) {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }

        PurchasingService.PurchaseResponse purchaseResponse = _purchasingService.doPurchase(_activity, _productId);

        if (purchaseResponse == null) {
            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null purchase response");
        }

        // Each rejected response maps to an error code, for example USER_CANCELLED to
        // PAYMENT_CANCELLED and any unlisted one to STORE_ERROR, and the response name becomes the
        // exception message.
        if ((purchaseResponse.response != PurchasingService.Response.ITEM_ALREADY_OWNED) && (purchaseResponse.response != PurchasingService.Response.OK)) {
            final ViewerExceptionCode exceptionCode;

            if (purchaseResponse.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
                exceptionCode = ViewerExceptionCode.PRODUCT_NOT_AVAILABLE;
            } else if (purchaseResponse.response == PurchasingService.Response.USER_CANCELLED) {
                exceptionCode = ViewerExceptionCode.PAYMENT_CANCELLED;
            } else if (purchaseResponse.response == PurchasingService.Response.SERVICE_UNAVAILABLE) {
                exceptionCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
            } else if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                exceptionCode = ViewerExceptionCode.STORE_ERROR;
                alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
            } else {
                exceptionCode = ViewerExceptionCode.STORE_ERROR;
            }

            throw new EntitlementException(exceptionCode, purchaseResponse.response.toString());
        }

        // The first receipt from getReceipts whose productId equals this product is stored on the
        // response. If the list is null or nothing matches and the response still has no receipt,
        // the user is alerted and STORE_ERROR is thrown.
        if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
            List<Receipt> receipts = _purchasingService.getReceipts();

            if (receipts != null) {
                for (Receipt receipt : receipts) {
                    if (_productId.equals(receipt.productId)) {
                        purchaseResponse.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                        break;
                    }
                }
            }

            if (purchaseResponse.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, purchaseResponse.response.toString());
            }
        }

        // A rejected receipt alerts the user and is rethrown, so the entitlement calls below run
        // only after addReceipt succeeds.
        try {
            _entitlementService.addReceipt(purchaseResponse.receipt);
        } catch (EntitlementException e) {
            // INVALID_PURCHASE and PROJECT_CONFIGURATION show the exception's own user-facing
            // text; every other code gets the generic invalid-purchase message.
            switch (e.getErrorCode()) {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    // Give the user some information about the issue.
                    alert(e.getUserFacingErrorMessage());
                    break;
                default:
                    // Notify the user something unexpected happened.
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
            }

            // Rethrow the exception to the caller.
            throw e;
        } catch (IOException e) {
            // I/O failures get the same generic message and are rethrown unchanged.
            alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
            throw e;
        }

        // The refresh covers only this product, as a one-element list.
        _entitlementService.clearNonEntitlements();
        _entitlementService.refreshEntitlements(Arrays.asList(_productId));
    }

    @Override
    protected String getThreadDescription() {
        // For example, product ID abc gives product#abc.
        return "product#" + _productId;
    }

    /**
     * Ignores a null message, such as a missing user-facing text. Otherwise it posts the dialog
     * through runOnUiThread, so it can be called from any thread. The OK button has no listener
     * and simply closes the dialog.
     */
    private void alert(final String message) {
        if (message == null) {
            return;
        }

        // Run on the UI thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Alert the user something went wrong.
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setMessage(message)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show();
            }
        });
    }
}
