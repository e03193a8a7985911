package com.elvifen.library.utils;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

/**
 * Exception thrown while parsing entity delivery service data.
 */
public class EntityDeliveryServiceParserException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new EntityDeliveryServiceParserException with the current stack trace and the specified detail message.
   *
   * @param detailMessage the detail message for this exception
   */
  public EntityDeliveryServiceParserException(String detailMessage) {
    super(detailMessage);
    // Logging happens at construction, so every instance is logged even if it is caught or never
    // thrown.
    DpsLog.e(DpsLogCategory.PARSING, detailMessage);
  }

  /**
   * Constructs a new EntityDeliveryServiceParserException with the current stack trace and the specified cause.
   *
   * @param throwable the cause of this exception
   */
  public EntityDeliveryServiceParserException(Throwable throwable) {
    super(throwable);
    // The cause is logged here, before any caller decides how to handle it.
    DpsLog.e(DpsLogCategory.PARSING, throwable);
  }
}
