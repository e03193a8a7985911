package com.elvifen.library.entitlement;

/**
 * Typed class representing the Subscriptions response in the Entitlement API.
 */
public class SubscriptionsResponse extends EntitlementResponse
{
  /** Subscription state json object in string format */
  public String subscriptionState = null;
}
