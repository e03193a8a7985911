/*
 * Adds a timestamp, duration, hash and a per-key visibility map to EntitlementResponse; duration
 * starts at -1 and the map stays null until set.
 */
package com.elvifen.library.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse extends EntitlementResponse
{
	public long							timestamp				= 0;
	public long							duration				= -1;
	public String						hash					= null;

	public HashMap<String, Boolean>		contentVisibilityMap	= null;
}
