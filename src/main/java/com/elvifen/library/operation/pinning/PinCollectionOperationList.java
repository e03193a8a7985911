/*
 * Pins a filtered collection by returning an ordered list of items. The order is: clear pin flags
 * on prior versions, mark the collection pin-in-progress, load all its pages, download its
 * elements, mark it pinned, and finally unpin the prior versions. Each gate reads the collection's
 * current pin state when asked, so the download and set-pinned steps only proceed while a
 * pin-in-progress flag (normal or silent) is present. Prior versions are loaded from the database
 * on first use and cached, and both the clear step and the unpin step use that one list. Failures
 * on prior versions are swallowed. Failures while downloading go to the private onFailure, which
 * marks the collection pinned-with-error when the failure is not recoverable.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.pinning.PinUtils;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollection.PinState;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionOperationList extends OperationList {

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    /**
     * Passed through to the set-pin-in-progress operation, where it selects the silent or the
     * normal in-progress flag.
     */
    private final boolean _isSilent;

    @Inject OperationFactory _operationFactory;
    @Inject PinUtils _pinUtils;
    @Inject PinManager _pinManager;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Stays null until the first priorPinnedVersions call, then holds the filtered list for the
     * life of this object.
     */
    private List<FilteredCollection> _priorPinnedVersions;

    /**
     * Constructor
     */
    public PinCollectionOperationList(CollectionElement collectionElement,
                                      FilteredCollection collection,
                                      boolean isSilent) {
        _collectionElement = collectionElement;
        _collection = collection;
        _isSilent = isSilent;
    }

    /**
     * Get the Collection to pin
     */
    public Collection getCollection() {
        return _collection;
    }

    /**
     * The other versions of this collection whose pin state is set
     */
    private List<FilteredCollection> priorPinnedVersions() {
        // The database query runs only once, so versions whose pin state changes after the first
        // call are neither added to nor removed from the cached list.
        if (_priorPinnedVersions == null) {
            _priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(
                    _collection.getEntityId(),
                    _collection.getId());

            //only consider versions that have been touched
            Iterator<FilteredCollection> iterator = _priorPinnedVersions.iterator();
            while (iterator.hasNext()) {
                FilteredCollection filteredCollection = iterator.next();
                // Keeps only versions with some pin flag set. Removal goes through the iterator so
                // the list can shrink while it is being walked.
                if (filteredCollection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                    iterator.remove();
                }
            }
        }
        return _priorPinnedVersions;
    }

    /**
     * Prepare for pinning by clearing the pin flags on any version of this collection that may already have been pinned or pinning.
     */
    private List<OperationListItem> clearPinFlagsOnPriorVersions() {
        List<OperationListItem> operationListItemList = new ArrayList<>();

        //kick off clear pinned flags operation for any other versions of this collection
        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            // One item per prior version, and each always reports that it needs to run.
            operationListItemList.add(new OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation()
                        throws Exception {
                    @SuppressWarnings("unchecked")
                    Operation<OperationProgress> operation
                            = priorVersion.getOrCreateClearPinFlagsOperation();
                    operation.resume();
                    return operation;
                }

                @Override
                public void onFailure(Operation<OperationProgress> operation)
                        throws Exception {
                    //failures on prior versions are ignored
                }
            });
        }
        return operationListItemList;
    }

    /**
     * Unpin any other versions of this collection that are pinned.
     */
    private List<OperationListItem> unpinPriorVersions() {
        List<OperationListItem> operationListItemList = new ArrayList<>();
        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            operationListItemList.add(new OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    // Checked when the item is asked, so a prior version whose state is NONE by
                    // then is not unpinned.
                    return !priorVersion.isPinStateSet(FilteredCollection.PinState.NONE);
                }

                @Override
                public Operation<OperationProgress> submitOperation()
                        throws Exception {
                    return _pinManager.unpinCollection(priorVersion);
                }

                @Override
                public void onFailure(Operation<OperationProgress> operation)
                        throws Exception {
                    //failures on prior versions are ignored
                }

            });
        }
        return operationListItemList;
    }

    @Override
    protected OperationListItem[] getItems() {

        // The gate passes for NONE or PINNED_WITH_ERROR, so a failed pin can be retried. A
        // collection that is already pinned or already in progress skips this step.
        OperationListItem setPinInProgress = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                //we only want to start pinning if the collection is not pinned yet or a previous pin failed
                return
                        _collection.isPinStateSet(FilteredCollection.PinState.NONE) ||
                                _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> operation
                        = _collection.getOrCreateSetPinInProgressOperation(_isSilent);
                operation.resume();
                return operation;
            }

        };

        // Loads every remaining page of the collection. A failure is routed to the outer onFailure
        // so that non-recoverable errors can mark the collection.
        OperationListItem downloadCollectionPagedChunks = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                //we only want to download all pages of collection if pin state is (silent) pin in progress
                return
                        _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) ||
                                _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                @SuppressWarnings("unchecked")
                Operation<OperationProgress> operation
                        = _collection.getOrCreatePinPagedChunksOperation();
                operation.resume();
                return operation;
            }

            @Override
            public void onFailure(Operation<OperationProgress> operation)
                    throws Exception {
                // The outer class is named explicitly because an unqualified onFailure call would
                // resolve to this item's own override and call itself endlessly.
                PinCollectionOperationList.this.onFailure(operation);
            }
        };

        OperationListItem downloadCollectionElements = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                //we only want to download content of collection if pin state is (silent) pin in progress
                return
                        _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) ||
                                _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // A new download bucket is created on every submit and started at once, unlike the
                // collection-owned operations, which are fetched or created and then resumed.
                Operation<OperationProgress> operation =
                        _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
                operation.start();
                return operation;
            }

            @Override
            public void onFailure(Operation<OperationProgress> operation)
                    throws Exception {
                PinCollectionOperationList.this.onFailure(operation);
            }
        };

        // Has no onFailure override, so failures here do not set PINNED_WITH_ERROR through this
        // class.
        OperationListItem setPinned = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                //we only want to mark the collection as pinned if pin state is (silent) pin in progress
                return
                        _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) ||
                                _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> operation = _collection.getOrCreateSetPinnedOperation();
                operation.resume();
                return operation;
            }
        };

        // The order matters: prior versions are unpinned only after this collection has been
        // marked pinned. With two prior versions, the array holds 2 clear items, 4 pin steps and 2
        // unpin items, 8 in all.
        List<OperationListItem> operationListItems = new ArrayList<>();
        operationListItems.addAll(clearPinFlagsOnPriorVersions());
        operationListItems.add(setPinInProgress);
        operationListItems.add(downloadCollectionPagedChunks);
        operationListItems.add(downloadCollectionElements);
        operationListItems.add(setPinned);
        operationListItems.addAll(unpinPriorVersions());
        return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
    }

    /**
     * Set the pin state to PINNED_WITH_ERROR if operation fails with a non-recoverable error.
     */
    private void onFailure(Operation<OperationProgress> operation) throws Exception {
        // Only a DistributionException that PinUtils does not consider recoverable changes the
        // state. Other throwables, including null, leave the pin state as it is.
        Throwable throwable = operation.getThrowable();
        if (throwable instanceof DistributionException) {
            DistributionException distributionException = (DistributionException) throwable;
            if (!_pinUtils.isRecoverableException(distributionException)) {
                Operation<OperationProgress> setPinnedWithErrorOperation = _collection.getOrCreateSetPinnedWithErrorOperation();
                setPinnedWithErrorOperation.start();
                // Blocks until the error flag has been written, so the caller's failure handling
                // finishes only after the state has changed.
                setPinnedWithErrorOperation.waitForCompletion();
            }
        }
    }

    @Override
    public String getThreadDescription() {
        // Unlike the other pinning classes, which use the id, this one uses the collection name as
        // the thread description.
        return _collection.getName();
    }

}
