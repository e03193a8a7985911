package com.adobe.mobile;

/**
 * Plain stand-in for the analytics SDK's visitor id service (com.adobe.mobile.Visitor). No id
 * service is reached, so no marketing cloud id is ever assigned.
 */
public final class Visitor
{
	private Visitor() { }

	public static String getMarketingCloudId()
	{
		return null;
	}
}
