package com.elvifen.library.extensibility.entitlement;

import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.elvifen.library.MainApplication;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementException;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.entitlement.Offer;
import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.extensibility.RateLimiter;
import com.elvifen.library.model.Collection;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.PurchaseOperation;
import com.elvifen.library.operation.RefreshOffersOperation;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The CQM Entitlement plugin enables users to purchase and restore products and subscriptions. */
public class CQMEntitlement extends CQMCordovaPlugin
{
  /** Injected members. */
  @Inject EntitlementService _entitlementService;
  @Inject PurchasingService _purchasingService;
  @Inject BackgroundExecutor _executor;
  @Inject DatabaseUtils _databaseUtils;

  // Rate limiters that prevent the plug-in from spamming the network whenever the Web code is acting crazy.
  private RateLimiter _getOffersLimiter = new RateLimiter(60, 60); // 60 uses / 60 secs
  /**
   * The limiters are instance fields, so each plug-in instance has its own budget.
   */
  private RateLimiter _getSubscriptionInfoLimiter = new RateLimiter(60, 60); // 60 uses / 60 secs

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView)
  {
    super.initialize(cordova, webView);

    // Inject the services used by this plug-in
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  /**
   * The async actions return true at once. Their result reaches JavaScript later, from an executor
   * thread, through callbackContext. Only unlisted names return false.
   */
  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
  {
    boolean actionFound = true;

    if (GET_OFFERS.equals(action))
    {
      // Grab the offers for a given collection on a background thread. If they haven't been downloaded yet, we try
      // to download them once and wait for the refreshOffers operation to finish. Downloads are rate limited.
      _executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            String collectionName = args.getString(0);
            Collection collection = _databaseUtils.getLatestCollectionByName(collectionName);

            if (collection == null)
            {
              callbackContext.error(ENTITY_NOT_FOUND_ERROR);
              DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Collection '%s' not found in database", collectionName);
            }
            else
            {
              List<Offer> offers = _entitlementService.getExistingOffers(collection);

              if (offers == null)
              {
                // The limiter is consulted only when no offers are stored, so repeated reads of
                // stored offers never count against the 60-per-60-seconds budget.
                if (_getOffersLimiter.isLimited())
                {
                  callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                  return;
                }

                RefreshOffersOperation operation = collection.refreshOffers();
                // This blocks only the executor thread, not the caller of execute, until the
                // refresh ends.
                operation.waitForCompletion();

                if (operation.getState() != OperationState.COMPLETED)
                {
                  if (operation.getThrowable() instanceof IOException)
                    callbackContext.error(NETWORK_ERROR);
                  else
                    callbackContext.error(UNKNOWN_ERROR);
                  return;
                }

                // The offers are read back from the service after the refresh. If they are still
                // absent, the result is UNKNOWN_ERROR.
                offers = _entitlementService.getExistingOffers(collection);
                if (offers == null)
                {
                  // If the offers are still null after the service tried to grab them from the network, something
                  // went wrong and it's time to scratch our heads.
                  callbackContext.error(UNKNOWN_ERROR);
                  DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Successful refresh but no offers?");

                  return;
                }
              }

              JSONArray jsonOffers = new JSONArray();
              for (Offer offer : offers)
                jsonOffers.put(offerToJSON(offer));
              callbackContext.success(jsonOffers);
            }
          }
          catch (JSONException | InterruptedException | OperationException ex)
          {
            // A missing or non-string args[0] throws JSONException and ends here as UNKNOWN_ERROR,
            // like interruption and operation failures.
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, ex);
          }
        }
      });
    }
    else if (PURCHASE_OFFER.equals(action))
    {
      // Purchase a product or subscription on a background thread, waiting for the purchase to finish and invoking
      // callbackContext.error() with the right error code according to the type of failure.
      _executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            if (_purchasingService == null)
            {
              DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "No purchasing configured");
              callbackContext.error(STORE_ERROR);
            }
            else if (_dpsWebViewContext == null)
            {
              DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "_dpsWebViewContext is NULL");
              callbackContext.error(UNKNOWN_ERROR);
            }
            else
            {
              String productId = args.getString(0);

              // A null or empty product id is rejected before any store call.
              if (Strings.isNullOrEmpty(productId))
              {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
              }
              else
              {
                // The purchase needs the current activity, which is why a null _dpsWebViewContext
                // is rejected first.
                PurchaseOperation purchaseOperation = _purchasingService.purchase(_dpsWebViewContext.getDpsActivity(), productId);

                purchaseOperation.waitForCompletion();

                // Let's figure out what type of problem happened and translate it into something 
                // the Web app understands.
                if (purchaseOperation.getState() == OperationState.COMPLETED)
                {
                  callbackContext.success();
                }
                else
                {
                  Throwable t = purchaseOperation.getThrowable();
                  if (t instanceof IOException)
                  {
                    callbackContext.error(NETWORK_ERROR);
                  }
                  else if (t instanceof EntitlementException)
                  {
                    EntitlementException entException = ((EntitlementException)t);
                    // Store error codes are translated for the Web code. NETWORK_UNAVAILABLE
                    // shares NETWORK_ERROR with a raw IOException, and any other code becomes
                    // UNKNOWN_ERROR.
                    if (entException.getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED)
                      callbackContext.error(STORE_PAYMENT_CANCELLED_ERROR);
                    else if (entException.getErrorCode() == ViewerExceptionCode.PRODUCT_NOT_AVAILABLE)
                      callbackContext.error(STORE_PRODUCT_NOT_AVAILABLE_ERROR);
                    else if (entException.getErrorCode() == ViewerExceptionCode.STORE_ERROR)
                      callbackContext.error(STORE_ERROR);
                    else if (entException.getErrorCode() == ViewerExceptionCode.PROJECT_CONFIGURATION)
                      callbackContext.error(PROJECT_CONFIGURATION_ERROR);
                    else if (entException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                      callbackContext.error(NETWORK_ERROR);
                    else
                      callbackContext.error(UNKNOWN_ERROR);
                  }
                  else
                  {
                    callbackContext.error(UNKNOWN_ERROR);
                  }
                }
              }
            }
          }
          catch (JSONException | InterruptedException | OperationException ex)
          {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, ex);
          }
        }
      });
    }
    else if (GET_SUBSCRIPTION_INFO.equals(action))
    {
      // Fetches the subscription state from the entitlement service.
      // The subscription offers are always returned as an empty array.
      _executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // Unlike getOffers, every call here counts against the limiter, even before the
            // service is asked.
            if (_getSubscriptionInfoLimiter.isLimited())
            {
              callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
              return;
            }

            // A null state means no entitlement and is sent as JSON null. A non-null string is
            // parsed as a JSON object, so malformed text ends in UNKNOWN_ERROR.
            String subscriptionState = _entitlementService.getSubscriptionInfo();
            JSONObject resultObj = new JSONObject();

            // The Web code expects us to return this subscriptionOffers param
            resultObj.put("subscriptionOffers", new JSONArray()); // always empty

            // If there was no entitlement, we're going to have a null here. Otherwise, it's something!
            resultObj.put("subscriptionState", subscriptionState != null ? JSONObjectInstrumentation.init(subscriptionState) : JSONObject.NULL);

            callbackContext.success(resultObj);
          }
          catch (JSONException | EntitlementException ex)
          {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, ex);
          }
          catch (IOException ex)
          {
            // Network failures get their own code, so the Web code can tell them apart from other
            // errors.
            callbackContext.error(NETWORK_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, ex);
          }
        }
      });
    }
    else if (RESTORE_PURCHASES.equals(action))
    {
      // Restoring purchases is not supported; report an error to the Web code.
      callbackContext.error(NOT_SUPPORTED_ERROR);
    }
    else
    {
      // restorePurchases still returns true after its error, so Cordova does not also report it as
      // an invalid action.
      DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Unsupported method: %s", action);
      actionFound = false;
    }

    return actionFound;
  }

  private JSONObject offerToJSON(Offer offer) throws JSONException
  {
    // A null offer yields null.
    JSONObject jsonObj = null;
    if (offer != null)
    {
      // subscriptionType is always set to null
      jsonObj = new JSONObject();
      jsonObj.put("productId", offer.id);
      // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps each field
      // present. offer.id has no such guard, so a null id leaves productId out.
      jsonObj.put("label", offer.label != null ? offer.label : JSONObject.NULL);
      jsonObj.put("description", offer.description != null ? offer.description : JSONObject.NULL);
      jsonObj.put("price", offer.price != null ? offer.price : JSONObject.NULL);
      jsonObj.put("offerType", offer.type != null ? offer.type : JSONObject.NULL);
      jsonObj.put("subscriptionType", JSONObject.NULL);
      jsonObj.put("isFree", offer.isFree);
    }
    return jsonObj;
  }

  /** Return codes for errors during the purchasing flow. */
  private static final int UNKNOWN_ERROR = 0;
  private static final int NOT_SUPPORTED_ERROR = 1;
  /**
   * These numbers are what the Web code receives, so changing one changes its meaning there.
   */
  private static final int INVALID_ARGUMENT_ERROR = 10;
  private static final int ENTITY_NOT_FOUND_ERROR = 61;
  private static final int NETWORK_ERROR = 41;
  private static final int NETWORK_RATE_LIMIT_EXCEEDED = 42;
  private static final int STORE_ERROR = 70;
  private static final int STORE_PAYMENT_CANCELLED_ERROR = 71;
  private static final int STORE_PRODUCT_NOT_AVAILABLE_ERROR = 72;
  private static final int PROJECT_CONFIGURATION_ERROR = 81;

  /** Plug-in method to invoke, called from Web code. */
  private static final String GET_OFFERS = "getOffers";
  /**
   * Action names must match the strings the Web code passes to exec.
   */
  private static final String PURCHASE_OFFER = "purchaseOffer";
  private static final String GET_SUBSCRIPTION_INFO = "getSubscriptionInfo";
  private static final String RESTORE_PURCHASES = "restorePurchases";
}
