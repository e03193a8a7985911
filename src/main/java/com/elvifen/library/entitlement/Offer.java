package com.elvifen.library.entitlement;

/**
 * A product the store sells for a collection (a single issue or a subscription), as the entitlement
 * server lists it. id is the store's product id, which a purchase is made for.
 */
public class Offer
{
	public String	id				= null;
	public String	label			= null;
	public String	description		= null;
	public String	price			= null;
	public String	type			= null;
	public boolean	isFree			= false;
}
