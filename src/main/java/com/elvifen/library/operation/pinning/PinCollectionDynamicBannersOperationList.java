/*
 * Scans every chunk of a collection for dynamic banners and builds one operation list item per
 * banner, in chunk order and then element order. Each item decides on request whether its banner
 * needs work. A banner needs work if it is not installed, if its manifest should be updated, or if
 * any shared resource it references has a latest version that is not installed. When work is
 * needed, the item creates a dynamic content update and download operation for that banner and
 * starts it. The injected factory and helper are read only inside the item callbacks, so they must
 * be injected before any item is asked to do anything.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionDynamicBannersOperationList extends OperationList {

    private final Collection _collection;

    /**
     * Injected after construction, so this is null inside the constructor and stays null until
     * members injection runs.
     */
    @Inject OperationFactory _operationFactory;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /**
     * Constructor
     */
    public PinCollectionDynamicBannersOperationList(Collection collection) {
        _collection = collection;
    }

    @Override
    protected OperationListItem[] getItems() {
        List<OperationListItem> operationListItemList = new ArrayList<>();
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (final ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            for (final CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                // Elements of any other content type get no item, so a collection without banners
                // yields an empty array.
                if (contentElement instanceof DynamicBanner) {
                    // Declared final so the anonymous item can capture it, together with the
                    // loop's collectionElement.
                    final DynamicBanner banner = (DynamicBanner) contentElement;
                    //we only want to queue an operation if it has not yet been installed or if any of its content hasn't been downloaded
                    OperationListItem operationListItem = new OperationListItem() {

                        @Override
                        public boolean needsToPerformOperation() {
                            // The condition is true when the banner is not installed or its
                            // manifest should be updated. For example, installed=true with
                            // shouldUpdate=false falls through to the resource check, while
                            // installed=false returns true at once.
                            if (!(banner.isInstalled() && !_sharedResourceUtils.shouldUpdateManifestJson(banner))) {
                                return true;
                            }
                            // Any one shared resource whose latest version is not installed is
                            // enough to need the operation; an empty map falls through to false.
                            for (DynamicContentSharedResource dynamicContentSharedResource
                            : banner.getManifestJson().sharedResourcesMap.values()) {
                                UnversionedReference<SharedResource> sharedResourceUnversionedReference
                                        = dynamicContentSharedResource.getSharedResource();
                                SharedResource sharedResource = sharedResourceUnversionedReference.getLatest();
                                if (!sharedResource.isInstalled()) {
                                    return true;
                                }
                            }
                            return false;
                        }

                        @Override
                        public Operation<OperationProgress> submitOperation() throws Exception {
                            Operation<OperationProgress> operation
                                    = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(
                                    _collection, collectionElement, banner, false);
                            // The operation is started here, so the list receives an operation
                            // that is already running rather than one it must start.
                            operation.start();
                            return operation;
                        }
                    };
                    operationListItemList.add(operationListItem);
                }
            }
        }
        // Copies the items into an array of exactly the collected size, keeping their order.
        OperationListItem[] operationListItems = new OperationListItem[operationListItemList.size()];
        for (int i = 0; i < operationListItems.length; i++) {
            operationListItems[i] = operationListItemList.get(i);
        }
        return operationListItems;
    }

    @Override
    public String getThreadDescription() {
        // Uses the collection id as the description for the thread that runs this list.
        return _collection.getId();
    }
}
