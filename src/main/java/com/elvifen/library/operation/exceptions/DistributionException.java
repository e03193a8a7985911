/*
 * Extends ViewerException with the URL and response code of a distribution failure. Both values
 * are folded into the message, and the error code is mapped to a localized text for the user.
 */
package com.elvifen.library.operation.exceptions;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerException;
import com.elvifen.library.ViewerExceptionCode;

public class DistributionException extends ViewerException
{
  private static final long serialVersionUID = 1L;
  private final String _url;
  private final int _responseCode;

  public DistributionException(final ViewerExceptionCode errorCode, final String errorMessage, final Throwable cause,
      final String url, final int responseCode)
  {
    // The extra parts are appended straight after errorMessage with no separator, and a null url
    // shows as Unknown. For example, message Failed with url null and code 404 gives "FailedURL:
    // Unknown, ResponseCode: 404".
    super(errorCode, errorMessage + "URL: " + (url != null ? url : "Unknown") + ", ResponseCode: " + responseCode, cause);
    _url = url;
    _responseCode = responseCode;
  }

  public String getUrl()
  {
    return _url;
  }

  public int getResponseCode()
  {
    return _responseCode;
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    String errorMessage;

    switch (getErrorCode())
    {
      case NOT_FOUND:
        errorMessage = MainApplication.getResourceString(R.string.content_not_found);
        break;
      case BAD_RESPONSE:
        errorMessage = MainApplication.getResourceString(R.string.download_failed);
        break;
      case INVALID_TICKET:
        errorMessage = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
        break;
      default:
        // Every other error code falls back to the generic update-error string.
        errorMessage = MainApplication.getResourceString(R.string.update_error_issue_list);
    }

    return errorMessage;
  }
}
