package com.elvifen.library;

/******************************************************************************
 ** An exception thrown by the Viewer.
 ******************************************************************************/
public abstract class ViewerException extends Exception {

    /**
     * Serial version UID for serializability.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Indicates whether this exception was due to some non-permanent and/or
     * random condition, so that the operation may succeed when tried again.
     */
    public boolean temporary = false;

    /******************************************************************************
     ** The error code corresponding to this exception.
     ******************************************************************************/
    private final ViewerExceptionCode _errorCode;

    /******************************************************************************
     ** Constructor.
     **
     ** @param errorCode error code as defined in {@code ViewerExceptionCode}
     ** @param reason    human-readable name of error reason
     ******************************************************************************/
    public ViewerException(ViewerExceptionCode errorCode, String reason) {
        // Example: reason "Timeout" with NETWORK_UNAVAILABLE gives "Timeout (Code
        // NETWORK_UNAVAILABLE)"; the enum prints its name, not its number.
        super(reason + " (Code " + errorCode + ")");
        this._errorCode = errorCode;
    }

    /******************************************************************************
     ** Constructor.
     **
     ** @param errorCode error code as defined in {@code ViewerExceptionCode}
     ** @param reason    human-readable name of error reason
     ** @param wrapped   an exception that was caught that is being rethrown as
     **                  a {@code ViewerException}
     ******************************************************************************/
    public ViewerException(ViewerExceptionCode errorCode, String reason, Throwable wrapped) {
        // wrapped becomes the cause, so its stack trace is kept with this exception.
        super(reason + " (Code " + errorCode + ")", wrapped);
        this._errorCode = errorCode;
    }

    /******************************************************************************
     ** Constructor.
     **
     ** @param errorCode error code as defined in {@code ViewerExceptionCode}
     ** @param reason    human-readable name of error reason
     ** @param temporary a flag indicating whether this is an error that can be
     **                  corrected on retry
     ******************************************************************************/
    public ViewerException(ViewerExceptionCode errorCode, String reason, boolean temporary) {
        // Only this constructor sets temporary. The others leave it false, and the field stays
        // public and writable afterwards.
        super(reason + " (Code " + errorCode + ")");
        this._errorCode = errorCode;
        this.temporary = temporary;
    }

    /******************************************************************************
     ** Gets the error code associated with this exception.
     **
     ** @return the error code
     ******************************************************************************/
    public ViewerExceptionCode getErrorCode() {
        // Never null when the caller passed a code; a null code is stored as given and shows as
        // "Code null".
        return this._errorCode;
    }

    /******************************************************************************
     ** Get a user-facing error message for this exception. This is intended to be
     ** shown to the user as appropriate.
     **
     ** @return user-friendly message, or {@code null} if none exists
     ******************************************************************************/
    public String getUserFacingErrorMessage() {
        // The base class has no user-facing text. Callers must handle null, and subclasses
        // override this to supply a message.
        return null;
    }

}
