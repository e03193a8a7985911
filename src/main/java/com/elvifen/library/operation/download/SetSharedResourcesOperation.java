/*
 * Copies the values of the content's JSON manifest shared-resource map into a list, stores it on
 * the content and marks the SHARED_RESOURCE_OBJECTS part as downloaded before persisting. The
 * downloaded flag makes any later run return immediately.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

import java.util.ArrayList;

public class SetSharedResourcesOperation extends Operation<OperationProgress>
{
    private final DynamicContent _dynamicContent;

    public SetSharedResourcesOperation(final DynamicContent dynamicContent)
    {
        super(true);
        _isCancelable = true; // indicate to queuing mechanism that it can be cancelled
        _dynamicContent = dynamicContent;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Checked first so repeated runs skip the work once the part is flagged as downloaded.
        if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS))
        {
            return;
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());
        // A new ArrayList is built from the map's values, so the content gets its own list rather
        // than a view of the map.
        _dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));
        _dynamicContent.setDownloaded(_key, SetSharedResourcesOperation.this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        // Persisted only after both the resources and the downloaded flag are set, so they are
        // saved together.
        _dynamicContent.persist();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
    }

    @Override
    public String getThreadDescription()
    {
        return _dynamicContent.getId();
    }
}
