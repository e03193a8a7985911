/*
 * Offers the same per-resource update checks as bucket items instead of requesting them all at
 * once. getItems reads the collection's shared resources again on every call and builds one item
 * per reference. needsToPerformOperation leaves out references flagged to try auto-update.
 * submitOperation requests the check with a final true argument and then resumes whatever
 * operation comes back. The success and failure hooks do nothing, and no initial download progress
 * is supplied.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.FileListDownloadProgress;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationTaskType;
import com.elvifen.library.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket {

    private final OperationFactory _operationFactory;
    private final Collection _collection;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperationBucket(final Collection collection, final OperationFactory operationFactory,
            final SharedResourceUtils sharedResourceUtils) {
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        final Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils
                .getSharedResourcesInCollection(_collection);
        final List<OperationBucketItem> items = new ArrayList<>();
        for (final UnversionedReference<SharedResource> reference : sharedResources) {
            // Each anonymous item captures its own loop reference, which is final per iteration,
            // so items never share a reference.
            items.add(new OperationBucketItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Negated: true means a check should run, so a reference already set to try
                    // auto-update is reported as needing nothing.
                    return !reference.shouldTryAutoUpdate();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                    // The progress listener passed in is not used; only the reference, collection
                    // and factory shape the request.
                    final Operation op = _operationManager
                            .requestOperation(
                                    OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                                    reference,
                                    new SharedResourceUpdateCheckOperationCreator(reference,_collection,_operationFactory),
                                    true);

                    // The manager can return null, in which case nothing is resumed and null is
                    // handed back to the bucket.
                    if (op != null) {
                        op.resume();
                    }
                    return op;
                }
            });

        }
        // An empty set of shared resources yields a zero-length array, not null.
        return items.toArray(new OperationBucketItem[items.size()]);
    }

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returning null means the bucket starts with no download progress.
        return null;
    }

    @Override
    protected void onOperationFailure() {

    }
}
