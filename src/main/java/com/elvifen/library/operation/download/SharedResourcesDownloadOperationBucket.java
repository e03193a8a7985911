/*
 * Groups the downloads for a list of shared resources belonging to one dynamic content item.
 * getItems builds one bucket item per shared resource. An item has work while its resource is not
 * installed, and submitting it creates a SharedResourceDownloadOperationList through the injected
 * factory and starts it. The bucket supplies no initial progress and does nothing of its own on
 * success or failure.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.FileListDownloadProgress;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket
{
    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final List<SharedResource> _sharedResources;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    /**
     * Injected after construction by the members adapter, so it is null until then. The items read
     * it only when they are submitted.
     */
    @Inject OperationFactory _operationFactory;

    public SharedResourcesDownloadOperationBucket(Collection collection,
                                                  DynamicContent dynamicContent,
                                                  List<SharedResource> sharedResources,
                                                  FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResources = sharedResources;
        _progressListener = progressListener;
    }

    @Override
    protected OperationBucketItem[] getItems()
    {
        List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();

        // Each anonymous item captures the final loop variable, so each item keeps its own
        // resource. Duplicates in the list yield duplicate items.
        for (final SharedResource sharedResource : _sharedResources)
        {
            itemList.add(new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation()
                {
                    return !sharedResource.isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener)
                        throws Exception
                {
                    // Hands on the listener given to the bucket's constructor.
                    Operation op = _operationFactory.createSharedResourceDownloadOperationList(
                            _collection,
                            _dynamicContent,
                            sharedResource,
                            _progressListener);
                    op.start();
                    return op;
                }
            });
        }

        // Copies the items in list order; an empty list gives a zero-length array.
        OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = itemList.get(i);
        }

        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        return null;
    }

    @Override
    protected void onOperationSuccess()
    {
    }

    @Override
    protected void onOperationFailure()
    {
    }

    @Override
    public String getThreadDescription()
    {
        // Labels the thread with the dynamic content's id.
        return _dynamicContent.getId();
    }
}
