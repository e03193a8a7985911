/*
 * Prepares and downloads one DynamicContent in two ordered bucket items: the content's own
 * download-and-parse list, then a download list for its shared resources. The shared-resource
 * check scans the manifest JSON, registers this bucket as a purge blocker on each shared resource,
 * and records them in _sharedResources by entity id. When that download reports work done, the
 * downloaded versions replace the recorded ones and their blockers are swapped.
 * triggerCompletion() unregisters the blocker of every resource left in the map. _sharedResources
 * is also the lock for itself and for _resourcesToDownload.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.FileListDownloadProgress;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Download and parse dynamic content, including shared resources.
 */
public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {

    /**
     * Set by the injector after construction, so getItems() relies on injection having happened
     * first.
     */
    @Inject OperationFactory _operationFactory;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;

    private final DynamicContent _dynamicContent;
    /**
     * Shared resources this bucket currently blocks from purging, keyed by entity id. Access it
     * only while synchronized on the map itself.
     */
    private final Map<String, SharedResource> _sharedResources = new HashMap<>();
    /**
     * Filled during the non-prefetch check with shared resources that are not yet installed.
     * Whether it is empty decides if the shared-resource item runs.
     */
    private final List<SharedResource> _resourcesToDownload = new ArrayList<>();
    private final boolean _isPrefetch;
    private final CollectionElement _collectionElement;


    /**
     * @param dynamicContent Dynamic content to download.
     * @param isPrefetch     Whether this is a prefetch.
     */
    public DynamicContentDownloadAndParseOperationBucket(final CollectionElement collectionElement, final DynamicContent dynamicContent, final boolean isPrefetch) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        final OperationBucketItem downloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs unless the content is both installed and parsed; for example, installed but
                // unparsed content still triggers it.
                return !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
            }

            @Override
            public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                // The factory builds the list, and it is started before being returned, so the
                // bucket receives an operation that is already running.
                final Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);
                op.start();
                return op;
            }
        };

        final OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Defaults to true: when shouldUpdateManifestJson() returns true, the item always
                // runs and the map is left untouched.
                boolean needsOperation = true;
                if (!_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent)) {
                    // A prefetch with a current manifest skips shared resources completely, so no
                    // purge blockers are registered.
                    if (_isPrefetch) {
                        needsOperation = false;
                    } else {
                        // Compile list of shared resources to download
                        synchronized (_sharedResources) {
                            final Collection<DynamicContentSharedResource> resources = _dynamicContent.getManifestJson().sharedResourcesMap.values();
                            for (final DynamicContentSharedResource resource : resources) {
                                final UnversionedReference<SharedResource> ref = resource.getSharedResource();
                                final SharedResource sharedResource = ref.getLatest();
                                // Registration happens before the install check, so installed
                                // resources are protected from purging too. triggerCompletion()
                                // releases all of them later.
                                _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);
                                if (!sharedResource.isInstalled()) {
                                    _resourcesToDownload.add(sharedResource);
                                }
                                // Keyed by entity id; a later resource with the same id replaces
                                // the earlier map entry.
                                _sharedResources.put(sharedResource.getEntityId(), sharedResource);
                            }
                        }

                        // Example: with three manifest resources that are all installed, the list
                        // stays empty and this returns false. Their three blockers stay registered
                        // until completion.
                        needsOperation = !_resourcesToDownload.isEmpty();
                    }
                }

                return needsOperation;
            }

            // Runs when the shared-resource operation signals work done. It refreshes manifest
            // references whose latest version is installed, then moves the purge blockers to the
            // downloaded versions.
            private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(final Operation<OperationProgress> operation) {
                    final ManifestJsonDescriptor descriptor = _dynamicContent.getManifestJson();
                    // A missing manifest skips the reference refresh, but blocker registration
                    // below still runs.
                    if (descriptor != null) {
                        final Collection<DynamicContentSharedResource> resources = _dynamicContent.getManifestJson().sharedResourcesMap.values();
                        for (final DynamicContentSharedResource resource : resources) {
                            final SharedResource sharedResource = resource.getSharedResource().getLatest();
                            if (sharedResource != null && sharedResource.isInstalled()) {
                                resource.getSharedResource().update(false);
                            }
                        }
                    }

                    // The cast requires the dispatched operation to be a
                    // SharedResourcesDownloadOperationList; any other type throws
                    // ClassCastException.
                    final List<SharedResource> sharedResources = ((SharedResourcesDownloadOperationList) operation).getSharedResources();
                    // Register the downloaded versions, replacing any previously registered ones
                    synchronized (_sharedResources) {
                        for (final SharedResource sharedResource : sharedResources) {
                            // put() returns the entry previously stored under the same entity id,
                            // or null if there was none.
                            final SharedResource oldSharedResource = _sharedResources.put(sharedResource.getEntityId(), sharedResource);
                            // The new version is registered before the old one is released, so
                            // that id is never left unblocked. Example: v1 is recorded and v2
                            // arrives; the map now holds v2, v2 is blocked, and v1 is released.
                            _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);
                            // The identity check avoids unregistering the very object that was
                            // just registered when the same instance comes back.
                            if (oldSharedResource != null && oldSharedResource != sharedResource) {
                                _purgeManager.unregisterPurgeBlocker(oldSharedResource, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                            }
                        }
                    }
                }
            };

            @Override
            public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                final OperationList op = _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);
                // The handler is added before start(), so it is already attached to any dispatch
                // once the operation begins.
                op.getWorkDoneSignal().add(_workDoneHandler);
                op.start();
                return op;
            }
        };

        return new OperationBucketItem[]{downloadAndParse, sharedResourceDownloadAndParse};
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returns null, so the bucket starts with no initial download progress.
        return null;
    }

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    /**
     * Returns the live map, not a copy. The lock covers only the return, so callers that iterate
     * the map must synchronize on it themselves.
     */
    public Map<String, SharedResource> getSharedResources() {
        synchronized (_sharedResources) {
            return _sharedResources;
        }
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        try {
            // The finally block releases purge blockers even if the superclass's completion throws
            // an OperationException.
            super.triggerCompletion();
        } finally {
            // Blockers are unregistered, but the entries stay in the map.
            synchronized (_sharedResources) {
                for (final SharedResource sharedResource : _sharedResources.values()) {
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
                }
            }
        }
    }


    @Override
    public String getThreadDescription() {
        // The content id serves as the description of the thread running this bucket.
        return _dynamicContent.getId();
    }
}
