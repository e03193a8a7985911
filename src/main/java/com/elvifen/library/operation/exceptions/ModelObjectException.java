/*
 * Model-object error whose user message is the localized no-results text for
 * SEARCH_COLLECTION_NO_RESULTS and a fixed English text for every other code.
 */
package com.elvifen.library.operation.exceptions;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerException;
import com.elvifen.library.ViewerExceptionCode;

public class ModelObjectException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public ModelObjectException(final ViewerExceptionCode errorCode, final String errorMessage, final Throwable cause)
  {
    super(errorCode, errorMessage, cause);
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    String errorMessage;

    switch (getErrorCode())
    {
      case SEARCH_COLLECTION_NO_RESULTS:
        errorMessage = MainApplication.getResourceString(R.string.no_results_found);
        break;
      default:
        // This fallback is a literal string, so unlike the search case it is not localized.
        errorMessage = "Unknown Model Object Exception";
    }

    return errorMessage;
  }
}
