package com.elvifen.library.entitlement;

/**
 * Base of the typed answers of the entitlement server (entitlement details, subscriptions, article
 * previews, content visibility). EntitlementParser reads a JSON answer into any subclass by its
 * public fields; unknown fields are skipped.
 */
public abstract class EntitlementResponse
{
}
