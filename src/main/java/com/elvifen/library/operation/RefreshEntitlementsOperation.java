/*
 * Refreshes entitlements for one content element's product IDs when the element is not yet
 * entitled, logging when it starts and finishes. On any failure it builds an
 * entitlement-update-error log entry through the logging service, then rethrows.
 */
package com.elvifen.library.operation;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.ContentElement;

import javax.inject.Inject;

public class RefreshEntitlementsOperation extends Operation<OperationProgress> {
    public RefreshEntitlementsOperation(ContentElement<?> element) {
        super(true);
        _element = element;
    }

    private final ContentElement<?> _element;

    @SuppressWarnings("InstanceVariableMayNotBeInitializedByReadObject")
    @Inject
    EntitlementService _entitlementService;

    @SuppressWarnings("InstanceVariableMayNotBeInitializedByReadObject")
    @Inject
    LoggingService _loggingService;

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));

        try {
            // An element that is already entitled needs no refresh, so only the two log lines run.
            if (!_element.isEntitled()) {
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        } catch (Exception exception) {
            // The entry is keyed by the element's ID. The original exception is then rethrown
            // unchanged, so the "Done" line is not logged after a failure.
            _loggingService.createLogBuilder()
                .setEntityId(_element.getId())
                .setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError)
                .setMessage("Error updating entitlements");
            throw exception;
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
