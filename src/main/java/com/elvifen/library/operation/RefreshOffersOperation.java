/*
 * Runs one offers refresh for a single content element through the entitlement service, with a log
 * line under the performance category before and after the call. The service field is null until
 * the Dagger adapter injects it, so injection must happen before doWork runs.
 */
package com.elvifen.library.operation;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.ContentElement;

import javax.inject.Inject;

public class RefreshOffersOperation extends Operation<OperationProgress>
{
	@Inject
	EntitlementService _entitlementService;

	private final ContentElement<?> _element;

	public RefreshOffersOperation(ContentElement<?> element)
	{
		super(false);
		_element = element;

	}

	@Override
	protected void doWork() throws Throwable
	{
		// If refreshOffers throws, the Done line is never logged, so a start line without a Done
		// line marks a failed refresh.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));

		_entitlementService.refreshOffers(_element);

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
	}
}
