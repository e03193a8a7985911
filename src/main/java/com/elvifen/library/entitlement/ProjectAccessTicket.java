package com.elvifen.library.entitlement;

/**
 * The project's own access ticket, handed out by the entitlement server with the project info. It
 * signs delivery requests that no entitlement of the user covers (see EntitlementHelper).
 */
public class ProjectAccessTicket
{
	public String	ticket			= null;
	public String	signature		= null;
	public String	signingKeyId	= null;
}
