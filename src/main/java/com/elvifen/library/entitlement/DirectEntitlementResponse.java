/*
 * Sign-in result: -1 and null mean no status code, token or error code was read.
 */
package com.elvifen.library.entitlement;

public class DirectEntitlementResponse
{
	public int		httpResponseCode	= -1;
	public String	token				= null;
	public String	errorCode			= null;
}
