package com.elvifen.library.logging;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

/**
 * Helper class to handle the building of parameters for the logging service.
 * The class has two major purposes - first, to provide a way to easily define and send a new error report. Use the various setX()
 * functions to create a new log builder. Note that this class uses the fluent Builder API pattern.
 * Second, store the various required details that define the error report here. Note that this class will use default
 * values of your account and user details - there is no need to create this information on your end.
 *
 */
public class LoggingServiceParameterBuilder
{
	// data to be sent
	private String _entityId;
	/**
	 * Unset values stay null and are passed on. A null event or error type means no code or
	 * errorType is sent.
	 */
	private LoggingService.ClientEvent _event;
	private LoggingService.ClientEventErrorType _errorType;
	private LoggingService.ClientEventPayload _payload;

	// Additional values passed to the extended logClientEvent
	private String _integratorId = null;
	private String _articleId = null;
	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;
	/**
	 * The default is non-null, so a message pair is written unless setMessage(null) is called.
	 */
	private String _message = "";
	private LoggingService.ClientEventUnderlyingReason _reason;

	// Service to send logging request
	private LoggingService _service;

	/**
	 * Constructor for the logging builder. You should use the {@link com.elvifen.library.logging.LoggingService#createLogBuilder} method instead of
	 * creating a builder object.
	 *
	 * @param service The Logging Service implementation that will actually send the reports.
	 */
	public LoggingServiceParameterBuilder(LoggingService service)
	{
		// The builder keeps the service, and send() can be called again to send another event with
		// the same values.
		_service = service;
	}

	/**
	 * Call this function to define the Entity Id of the error. The entity Id is a unique string value that will identify
	 * the item that has the error. You can assign the ISBN or the MediaId etc.
	 *
	 * @param entityId A unique string value that will identify the error.
	 * @return The builder instance.
	 */
	public LoggingServiceParameterBuilder setEntityId(String entityId)
	{
		_entityId = entityId;
		return this;
	}

	/**
	 * Call this function to define the underlying ClientEvent. You can think of this as categorizing the errors you see.
	 * The ClientEvent values should be one of the pre-defined ones - the enumeration contains only those possible values.
	 *
	 * @param event The ClientEvent value.
	 * @return The builder instance.
	 */
	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event)
	{
		_event = event;
		return this;
	}

	/**
	 * The ClientEventErrorType is a further breakdown of potential error events. As above, you should choose this value from the
	 * pre-defined enumeration values.
	 *
	 * @param errorType The ClientEventErrorType related to the error.
	 * @return The builder instance.
	 */
	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType)
	{
		_errorType = errorType;
		return this;
	}

	/**
	 * You could also provide a free-form message to go along with the report. This will be in addition
	 * to the details that you provide here and elsewhere.
	 *
	 * @param message A free-form message to send along with the report.
	 * @return The builder instance.
	 */
	public LoggingServiceParameterBuilder setMessage(String message)
	{
		// Passing null leaves the message pair out of the sent data.
		_message = message;
		return this;
	}

	/**
	 * The ClientEventUnderlyingReason is the probable reason for the failure, when it is known to us.
	 * This is an optional attribute and provided for further categorization.
	 *
	 * @param reason The ClientEventUnderlyingReason related to the error.
	 * @return The builder instance.
	 */
	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason)
	{
		_reason = reason;
		return this;
	}

	/**
	 * ClientEventPayload is a further set of data values that are used to contain information to be used in
	 * debugging.
	 *
	 * @param payload A ClientEventPayload that contains diagnostic data related to the error.
	 * @return The builder instance.
	 */
	public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload)
	{
		_payload = payload;
		return this;
	}

	/**
	 * Call this function to actually send the logging information out. This function will create a correctly formatted
	 * request and dispatch it asynchronously.
	 */
	public void send()
	{
		// Payload is shown through its default toString, not its fields.
		DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId + " _event: " + _event + " _errorType: " + _errorType + " _integratorId: "
				+ _integratorId + " _articleId: " + _articleId + " _responseSizeExpected: " + _responseSizeExpected
				+ " _responseSizeActual: " + _responseSizeActual + "_message: "+ _message + " _reason: " + _reason + " _payload: " + _payload);

		// Returns before the request is made. Send failures only reach the log and never come back
		// to the caller.
		_service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected,
				_responseSizeActual, _message, _reason, _payload);
	}
}
