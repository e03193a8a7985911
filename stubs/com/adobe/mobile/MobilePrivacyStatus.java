package com.adobe.mobile;

/**
 * Stand-in for the analytics SDK's privacy status (com.adobe.mobile.MobilePrivacyStatus): the three
 * states the app sets and compares.
 */
public enum MobilePrivacyStatus
{
	MOBILE_PRIVACY_STATUS_OPT_IN,
	MOBILE_PRIVACY_STATUS_OPT_OUT,
	MOBILE_PRIVACY_STATUS_UNKNOWN
}
