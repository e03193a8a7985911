/*
 * Makes one DynamicContent current and downloaded using two ordered list items. The first item
 * updates the content when it is a shell or an Article that ArticleViewUtils flags. The second
 * item creates and starts a DynamicContentDownloadAndParseOperationBucket when the content, or any
 * of its shared resources, still needs downloading, installing or updating. The injected fields
 * must be set before getItems() runs, because both checks use them.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

public class DynamicContentUpdateAndDownloadOperationList extends OperationList {

    @Inject ArticleViewUtils _articleViewUtils;

    @Inject OperationFactory _operationFactory;

    private final Collection _collection;
    private final boolean _isPrefetch;
    private final DynamicContent _dynamicContent;
    private final CollectionElement _collectionElement;

    public DynamicContentUpdateAndDownloadOperationList(final Collection collection, final CollectionElement collectionElement, final DynamicContent dynamicContent, final boolean isPrefetch) {
        _collection = collection;
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {

        final OperationListItem update = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A shell always needs the update. Otherwise only Articles are checked by
                // ArticleViewUtils; any other non-shell type returns false.
                return _dynamicContent.isShell() ||
                        (_dynamicContent instanceof Article &&
                                _articleViewUtils.needsUpdateOperation((Article) _dynamicContent, _collection));
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws com.elvifen.library.operation.Operation.DoubleStartException, FileNotFoundException {
                // The update list is built for this list's own collection, not the collection
                // element's.
                final Operation op = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
                op.start();
                return op;
            }
        };

        final OperationListItem downloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                final boolean needsOperation;
                // Prefetching content the user is not entitled to never downloads it, even when it
                // is not installed.
                if (_isPrefetch && !_dynamicContent.isEntitled()) {
                    needsOperation = false;
                } else if (!_dynamicContent.isInstalled() || !_dynamicContent.isParsed()) {
                    needsOperation = true;
                } else {
                    // Retrieve the DynamicContentSharedResources for this DynamicContent
                    final List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();
                    boolean needsResourcesUpdate = false;

                    // Iterate over each of our DynamicContentSharedResources
                    for (final DynamicContentSharedResource contentSharedResource : contentSharedResources) {
                        // Check if we are in need of re-downloading any of the resources for this DynamicContent
                        if (contentSharedResource.getSharedResource().shouldTryAutoUpdate() || !contentSharedResource.getSharedResource().getCurrent().isInstalled()) {
                            // At least one SharedResource needs updating or installing, so we can escape early
                            needsResourcesUpdate = true;
                            break;
                        }
                    }

                    // Installed, parsed content with no shared resources yields false, so the item
                    // is skipped.
                    needsOperation = needsResourcesUpdate;
                }

                return needsOperation;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws com.elvifen.library.operation.Operation.DoubleStartException, FileNotFoundException {
                // The bucket gets the same prefetch flag, so it also skips shared resources when
                // the manifest is current during a prefetch.
                final Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
                op.start();
                return op;
            }
        };

        return new OperationListItem[]{update, downloadAndParse};
    }
}
