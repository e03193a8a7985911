/*
 * ViewerException subtype for operation failures; it takes only an error code and a message, with
 * no cause.
 */
package com.elvifen.library.operation.exceptions;

import com.elvifen.library.ViewerException;
import com.elvifen.library.ViewerExceptionCode;

public class OperationException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public OperationException(final ViewerExceptionCode errorCode, final String errorMessage)
  {
    super(errorCode, errorMessage);
  }
}
