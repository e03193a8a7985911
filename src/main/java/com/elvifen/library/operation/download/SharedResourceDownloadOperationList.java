/*
 * Prepares one shared resource in three dependent steps: fetch its manifest json, parse it into a
 * descriptor, then download the resources it lists. Each step decides from the shared resource's
 * own state whether it still has work, so finished steps are skipped on a rerun. The parse must
 * come before the resource download, because that download reads the parsed descriptor.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.SharedResource.DownloadPart;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList
{
    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(Collection collection,
                                               DynamicContent dynamicContent,
                                               SharedResource sharedResource,
                                               FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem jsonDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Done once the JSON part is flagged downloaded, which the json download operation
                // does on success.
                return !_sharedResource.isDownloaded(DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _dynamicContent);
                op.resume();
                return op;
            }
        };
        OperationListItem jsonParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Checks only the descriptor held in memory, not whether manifest.json exists on
                // disk.
                return _sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };
        OperationListItem primaryDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Done once the JSON_RESOURCES part is flagged, which
                // SharedResourceDownloadOperation sets on success.
                return !_sharedResource.isDownloaded(DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // The list's progress listener goes only to this step; the json download step is
                // created without one.
                Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        return new OperationListItem[] { jsonDownload, jsonParse, primaryDownload };
    }
}
