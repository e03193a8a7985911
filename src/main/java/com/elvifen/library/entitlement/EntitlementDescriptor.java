package com.elvifen.library.entitlement;

import java.util.List;

/**
 * A simple data structure representing an Entitlement
 */
public class EntitlementDescriptor
{
	/**
	 * Product Id
	 */
	public String		productId			= null;
	
	/**
	 * Sources
	 */
	public List<String>	sources				= null;
	
	/**
	 * Subscriber Id
	 */
	public String		subscriberId		= null;
	
	/**
	 * Subscriber Type
	 */
	public String		subscriberType		= null;
	
	/**
	 * Duration (in milliseconds)
	 */
	public long			duration			= 0;
	
	/**
	 * Time Stamp
	 */
	public long			timeStamp			= 0;
	
	/**
	 * Access Ticket
	 */
	public String		accessTicket		= null;
	
	/**
	 * Signature
	 */
	public String		signature			= null;
	
	/**
	 * Signing Key Id
	 */
	public String		signingKeyId		= null;
}
