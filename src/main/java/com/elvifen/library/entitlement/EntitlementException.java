/*
 * Entitlement-specific ViewerException that maps three error codes to localized user-facing
 * messages taken from app string resources.
 */
package com.elvifen.library.entitlement;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerException;
import com.elvifen.library.ViewerExceptionCode;

@SuppressWarnings("javadoc")
public class EntitlementException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	
	public EntitlementException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}
	
	/**
	 * isTemporary is passed to ViewerException unchanged.
	 */
	public EntitlementException(ViewerExceptionCode errorCode, String message, boolean isTemporary)
	{
		super(errorCode, message, isTemporary);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String retMessage = null;
		
		// Any code other than the three listed leaves retMessage null, so callers must handle the
		// case where no user message exists.
		switch (getErrorCode())
		{
			case INVALID_PURCHASE:
				retMessage = MainApplication.getResourceString(R.string.alert_invalid_purchase);
				break;
			case PROJECT_CONFIGURATION:
				retMessage = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
				break;			
			case INVALID_CREDENTIALS:
				retMessage = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
				break;
			default:
				break;
		}
		
		return retMessage;
	}
}
