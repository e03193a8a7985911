/*
 * Extends EntitlementResponse with a list of entitlement descriptors, which is empty rather than
 * null by default.
 */
package com.elvifen.library.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse extends EntitlementResponse
{
	public List<EntitlementDescriptor>	entitlements			= new ArrayList<EntitlementDescriptor>();
}
