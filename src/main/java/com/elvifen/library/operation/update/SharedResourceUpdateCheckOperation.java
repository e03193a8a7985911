/*
 * Decides whether a shared resource should be auto-updated by sending a conditional request to its
 * latest-version link. Work happens only while the reference is not already flagged. A missing
 * last-modified date sets the flag directly, and a missing latest link leaves it unchanged.
 * Otherwise the response sets the flag on 200, clears it on 304 and throws on any other status.
 * The parent collection is passed with the resource to the entitlement request.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.exceptions.DistributionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class SharedResourceUpdateCheckOperation extends Operation {
    private final UnversionedReference<SharedResource> _reference;
    private final Collection _parentCollection;
    @Inject SettingsService _settingsService;
    @Inject EntitlementHelper _entitlementHelper;

    public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection parentCollection) {
        super(true);
        _reference = reference;
        _parentCollection = parentCollection;
    }

    @Override public void doWork() throws IOException, DistributionException, SQLException {
        // Once the flag is set this method does nothing, so a request is only made while it is
        // false.
        if (!_reference.shouldTryAutoUpdate()) {
            SharedResource latest = _reference.getLatest();
            String lastModified = latest.getLastModified();
            // Without a stored date no conditional header can be built, so the resource is flagged
            // and saved without contacting the server.
            if (lastModified == null) {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s",
                        _reference.getEntityId());
                _reference.setTryAutoUpdate(true);
                _reference.persist();
            } else {
                String latestVersionHref = latest.getLatestVersionHref();
                if (latestVersionHref == null) {
                    //existing legacy sharedresource, no need for update, keep as is
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                            "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
                } else {
                    String url = _settingsService.createDeliveryUrl(latestVersionHref);
                    Map<String, String> additionalHeaders = new HashMap<String, String>();
                    // The stored date string is sent unchanged, so the server compares against
                    // exactly what was saved with the resource.
                    additionalHeaders.put("If-Modified-Since", lastModified);
                    EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, latest, _parentCollection,
                            additionalHeaders);
                    try {
                        // For example, if the stored date matches the server's copy the reply is
                        // 304 and the flag becomes false; if the server has a newer copy the reply
                        // is 200 and the flag becomes true.
                        int code = tokenResponse.response.code();
                        if (code == 200) {
                            //new version is available (200)
                            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s",
                                    lastModified, latest.getSelfHref());
                            _reference.setTryAutoUpdate(true);
                        } else if (code == 304) {
                            //we already have the updated version (304)
                            DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                                    "Most recent version's modified date is %s. Update is not available for %s", lastModified,
                                    latest.getSelfHref());
                            _reference.setTryAutoUpdate(false);
                        } else {
                            // Any other status, such as 404 or 500, throws before persist, so the
                            // flag on disk stays as it was.
                            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl,
                                    code);
                        }
                        // Saved only after a 200 or 304 set the flag.
                        _reference.persist();
                    } finally {
                        // Runs for every outcome, including the throw above, so the response body
                        // is always released.
                        ResponseBody body = tokenResponse.response.body();
                        if (body != null) {
                            body.close();
                        }
                    }
                }
            }
        }
    }
}
