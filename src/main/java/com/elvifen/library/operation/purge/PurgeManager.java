package com.elvifen.library.operation.purge;

import com.elvifen.library.MainApplication;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.google.common.base.MoreObjects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class PurgeManager.java keeps tracks of all the purgeable items on disk. It will manage
 * which items should be purged and when.
 *
 * <p>To claim an item is in use, call {@link #registerPurgeBlocker(Purgeable, Object, boolean)}
 *
 */
@Singleton
public class PurgeManager {

    /***********************************************************
     * Members
     ***********************************************************/
    private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeComparable>();
    private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();
    private final Set<Signal.Handler> _sharedResourceUpdateHandlers = new HashSet<Signal.Handler>();
    private final Map<DynamicContent, Map<Object, Signal.Handler>> _sharedResourceVersionHandlers = new HashMap<DynamicContent, Map<Object, Signal.Handler>>();
    private final Map<DynamicContent, List<SharedResource>> _pinnedSharedResources= new HashMap<DynamicContent, List<SharedResource>>();
    private final AtomicLong _bytesConsumed = new AtomicLong(0);
    private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);
    private final Set<Object> _purgePreventers = new HashSet<Object>();
    private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);
    // Storage directories
    // The internal directories stand in when external storage is unavailable, as for the content.
    private final File _cacheDir = MoreObjects.firstNonNull(MainApplication.getAppContext().getExternalCacheDir(), MainApplication.getAppContext().getCacheDir());
    private final File _filesDir = MoreObjects.firstNonNull(MainApplication.getAppContext().getExternalFilesDir(null), MainApplication.getAppContext().getFilesDir());
    private final Runnable _purgeRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The lock is the Runnable itself, not the PurgeManager, so two scheduled runs of this
            // loop never overlap. The manager's monitor is taken only briefly below, which lets
            // registerPurgeBlocker cancel the running operation in the meantime.
            synchronized (this)
            {
                synchronized (_purgePreventers)
                {
                    // While any operation blocker is held, the pending flag is dropped and nothing
                    // is purged. removePurgeOperationBlocker calls initiatePurgeCheckIfNeeded, so
                    // the check is scheduled again once the last blocker goes.
                    if (!_purgePreventers.isEmpty())
                    {
                        _purgeNeeded.set(false);
                        return;
                    }
                }

                // The flag is cleared before the loop starts. A check raised while this run is
                // purging can then schedule one more run, which waits on this Runnable's monitor.
                if(_purgeNeeded.getAndSet(false))
                {
                    // Purging starts only above the upper threshold or after a disk-full report.
                    // It then continues down to the lower threshold. With the defaults, it starts
                    // above 786432000 bytes and stops at 652214272 bytes (786432000 - 134217728).
                    if (_bytesConsumed.get() > _cachePurgeUpperThreshold ||
                        _receivedDiskFullFailure.get())
                    {
                        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge started " +
                            "_bytesConsumed=%d _cachePurgeUpperThreshold=%d " +
                            "_cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b " +
                            "_purgeQueue=%d",
                            _bytesConsumed.get(), _cachePurgeUpperThreshold,
                            _cachePurgeLowerThreshold, _receivedDiskFullFailure.get(),
                            _purgeQueue.size());

                        // After a disk-full report the byte totals stop limiting the loop. It
                        // keeps purging until the queue is empty.
                        while ((_bytesConsumed.get() > _cachePurgeLowerThreshold ||
                            _receivedDiskFullFailure.get()) &&
                            !_purgeQueue.isEmpty())
                        {
                            // Next purgeable to purge
                            PurgeComparable comparable = null;

                            // Polling under the manager's lock keeps it from interleaving with the
                            // queue changes made by registerPurgeBlocker, unregisterPurgeBlocker
                            // and updatePurgeableSize.
                            synchronized (PurgeManager.this) {
                                comparable = _purgeQueue.poll();
                            }

                            // The head is least recently accessed among unblocked items; see
                            // PurgeComparable.compareTo.
                            if (comparable != null) {
                                try
                                {
                                    // Try to purge the item
                                    AbstractPurgeOperation purgeOperation =
                                        _operationFactory.createPurgeOperation(comparable.purgeable);

                                    // Publishing the operation under the manager's lock lets
                                    // registerPurgeBlocker find it and cancel it if the same item
                                    // gets blocked mid-purge.
                                    synchronized (PurgeManager.this) {
                                        _purgeOperation = purgeOperation;
                                    }

                                    // An item can gain a blocker between the poll and this check.
                                    // It is cancelled rather than purged, and it is not put back
                                    // in the queue here. unregisterPurgeBlocker re-queues it once
                                    // it has no blockers left.
                                    if (comparable.isPurgeBlocked())
                                    {
                                        _purgeOperation.cancel();
                                    }
                                    else {
                                        // run() executes in the context of the current thread
                                        _purgeOperation.run();

                                        switch (_purgeOperation.getState())
                                        {
                                            // A failed item has already left the queue but stays
                                            // in _purgeablesOnDisk. It is not retried until
                                            // something adds it to the queue again.
                                            case FAILED:
                                                DpsLog.e(DpsLogCategory.FILE_PURGE,
                                                    _purgeOperation.getThrowable(),
                                                    "Failure while purging %s",
                                                    comparable.purgeable.getId());
                                                break;
                                            // No break: completed purges fall through to the
                                            // default branch so they are logged as well.
                                            case COMPLETED:
                                                // Only remove the item from the map if the
                                                // operation has been completed
                                                synchronized (PurgeManager.this) {
                                                    _purgeablesOnDisk.remove(comparable.purgeable);
                                                }
                                            default:
                                                DpsLog.d(DpsLogCategory.FILE_PURGE, "Finished purging %s " +
                                                    "with Operation state %s localStorageId=%s " +
                                                    "bytesPurged=%d", comparable.purgeable.getId(),
                                                    _purgeOperation.getState(),
                                                    comparable.purgeable.getLocalStorageId(),
                                                    _purgeOperation.getBytesPurged());
                                                break;
                                        }

                                        // Update the current total by the bytes purged
                                        if(_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0)
                                        {
                                            // The total is clamped at 0 so a purge reporting more
                                            // bytes than were counted cannot leave it negative.
                                            DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable " +
                                                "_bytesConsumed < 0, reset it to 0");
                                            _bytesConsumed.set(0);
                                        }
                                    }
                                }
                                finally
                                {
                                    // The field is always cleared, even if the operation throws,
                                    // so registerPurgeBlocker never cancels a finished operation.
                                    synchronized (PurgeManager.this) {
                                        _purgeOperation = null;
                                    }
                                }
                            }
                        }

                        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d",
                            _bytesConsumed.get());

                        // The disk-full flag is cleared only after the loop ends, whether or not
                        // the queue ran dry before space was freed.
                        _receivedDiskFullFailure.set(false);
                    }
                }
            }
        }
    };

    // Services
    private final SettingsService _settingsService;
    private final BackgroundExecutor _executor;
    private final OperationFactory _operationFactory;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;

    // Concrete operation
    private AbstractPurgeOperation _purgeOperation = null;

    /**
     * Crossing this value starts a purge. It comes from the setting "CachePurgeThreshold", or
     * 786432000 bytes by default.
     */
    private final long _cachePurgeUpperThreshold;

    /**
     * A running purge stops at this value. It equals the upper threshold minus "CachePurgeAmount",
     * or minus 134217728 bytes by default.
     */
    private final long _cachePurgeLowerThreshold;

    /***********************************************************
     * Constructor
     ***********************************************************/

    /**
     * Constructor for PurgeManager object.
     *
     * @param settingsService      The settings service which allows us to obtain purge parameters
     * @param executor             The executor service used to post runnable objects to
     * @param fileUtils            The fileUtils used to obtain directory sizes
     * @param databaseUtils        Database utils used to obtain items to purge.
     * @param operationFactory     Create purge operations
     */
    @Inject
    public PurgeManager(SettingsService settingsService,
                        BackgroundExecutor executor,
                        OperationFactory operationFactory,
                        FileUtils fileUtils,
                        DatabaseUtils databaseUtils) {
        _settingsService = settingsService;
        _executor = executor;
        _operationFactory = operationFactory;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;

        // Get purge settings
        Long cachePurgeThreshold = _settingsService.getLong("CachePurgeThreshold");
        Long cachePurgeAmount = _settingsService.getLong("CachePurgeAmount");

        _cachePurgeUpperThreshold = cachePurgeThreshold == null ? 786432000L :
            cachePurgeThreshold;

         _cachePurgeLowerThreshold = _cachePurgeUpperThreshold -
                (cachePurgeAmount == null ? 134217728L : cachePurgeAmount);

        // A purge amount larger than the threshold would make the lower bound negative, and that
        // is rejected here. A lower bound of exactly 0 is accepted.
        if (_cachePurgeLowerThreshold < 0) {
            throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
        }

        // Purge should not run until the initialisation below has completed. At the end
        // of the initialisation, the blocker is removed and the purge manager is armed.
        this.addPurgeOperationBlocker(this);

        // Startup work runs on the executor while this manager holds its own operation blocker.
        // Its order is: finish interrupted purges, then measure every purgeable, then restore
        // pins. Sizes are therefore measured after the interrupted purges have removed their
        // files. Pins are restored before the purge loop can run.
        _executor.execute(new Runnable() {
            @Override
            public void run() {

                // Purge all items where purge operations were in progress from last time we ran.
                List<FilteredCollection> collections = _databaseUtils.getPurgeInProgressCollections(
                    "lastAccessedTime", true);

                if (collections != null) {
                    // More than one interrupted purge is logged as an error, but every item found
                    // is still resumed.
                    if (collections.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                            "Database contained %d collection with purge in progress. " +
                            "This should not happen.",
                            collections.size());
                    }

                    for (FilteredCollection collection : collections) {
                        AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(collection);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                            "Purge failed to complete during previous startup. Continuing purge for " +
                            "collection %s", collection.getId());
                        // This runs synchronously on the executor thread. Its outcome is not
                        // checked, and these items are not re-registered here.
                        purgeOperation.run();
                    }
                }

                List<Article> articles = _databaseUtils.getPurgeInProgressArticles(
                    "lastAccessedTime", true);

                if (articles != null) {
                    if (articles.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                            "Database contained %d articles with purge in progress. " +
                            "This should not happen.",
                            articles.size());
                    }

                    for (Article article : articles) {
                        AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(article);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                            "Purge failed to complete during previous startup. Continuing purge for " +
                            "article %s", article.getId());
                        purgeOperation.run();
                    }
                }

                List<DynamicBanner> dynamicBanners = _databaseUtils.getPurgeInProgressDynamicBanners(
                    "lastAccessedTime", true);

                if (dynamicBanners != null) {
                    if (dynamicBanners.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                            "Database contained %d dynamicBanners with purge in progress. " +
                            "This should not happen.",
                            dynamicBanners.size());
                    }

                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(dynamicBanner);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                            "Purge failed to complete during previous startup. Continuing purge for " +
                            "dynamicBanner %s", dynamicBanner.getId());
                        purgeOperation.run();
                    }
                }

                List<SharedResource> sharedResources = _databaseUtils.getPurgeInProgressSharedResources(
                    "lastAccessedTime", true);

                if (sharedResources != null) {
                    if (sharedResources.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                            "Database contained %d shared resources with purge in progress. " +
                            "This should not happen.",
                            sharedResources.size());
                    }

                    for (SharedResource sharedResource : sharedResources) {
                        AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(sharedResource);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                            "Purge failed to complete during previous startup. Continuing purge for " +
                            "shared resource %s", sharedResource.getId());
                        purgeOperation.run();
                    }
                }

                // Register all purgeable items on disk, and initialise their size.
                collections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);

                // Each item is registered and measured through updatePurgeableSize, which also
                // queues it. No purge can start yet because the startup blocker is still held.
                if (collections != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d", collections.size());

                    for (FilteredCollection collection : collections) {
                        updatePurgeableSize(collection);
                    }
                }

                articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);

                if (articles != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());

                    for (Article article : articles) {
                        updatePurgeableSize(article);
                    }
                }

                dynamicBanners = _databaseUtils.getPurgeableDynamicBanners("lastAccessedTime", true);

                if (dynamicBanners != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded dynamicBanners at startup = %d", dynamicBanners.size());

                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        updatePurgeableSize(dynamicBanner);
                    }
                }

                sharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);

                if (sharedResources != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", sharedResources.size());

                    for (SharedResource sharedResouce : sharedResources) {
                        updatePurgeableSize(sharedResouce);
                    }
                }

                // Re-populate purge blockers for pinned elements
                collections = _databaseUtils.getCollectionsWithoutPinState(
                        FilteredCollection.PinState.NONE,
                        "lastAccessedTime",
                        null,
                        true);

                // The query already excludes PinState.NONE. The check below still skips any such
                // collection that comes back.
                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.",
                    collections.size());

                for (FilteredCollection collection : collections) {
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        // Collection is pinned. Ensure the DynamicContent in this collection is
                        // purge blocked.
                        PurgeManager.this.registerPurgeBlocker(collection, collection, true);

                        // The collection is registered as its own pin blocker. It is also the
                        // blocker for each DynamicContent it contains, so one object identifies
                        // every pin this collection caused.
                        DpsLog.d(DpsLogCategory.PINNING,
                            "Re-registering purge blockers for pinned collection %s",
                            collection.getId());

                        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();

                        for (ISignalingPagedChunk chunk : chunks) {
                            List<CollectionElement> collectionElements = chunk.getElementsClone();

                            for (CollectionElement collectionElement : collectionElements) {
                                ContentElement contentElement = collectionElement.getContentElement();

                                if (contentElement instanceof DynamicContent) {
                                    DynamicContent dynamicContent = (DynamicContent) contentElement;

                                    // Pinning a DynamicContent also pins its shared resources,
                                    // through updateSharedResourcePurgeBlockers in
                                    // registerPurgeBlocker.
                                    PurgeManager.this.registerPurgeBlocker(
                                        dynamicContent, collection, true);
                                }
                            }
                        }
                    }
                }

                // initialisation is complete. Remove the purge operation blocker
                PurgeManager.this.removePurgeOperationBlocker(PurgeManager.this);
            }
        });
    }

    /**
     * Registers a purge operation blocker object. The presence of any blockers will prevent
     * purge operations from running, and ensure that no purge operations are carried out until
     * the blocker is explicitly released through {@link #removePurgeOperationBlocker(Object)}.
     *
     * @param blocker Blocker to register. If it already exists, no additional actions occur.
     */
    public void addPurgeOperationBlocker(Object blocker) {
        // Blockers form a set, not a count. Adding the same object twice still needs only one
        // removal.
        synchronized(_purgePreventers) {
            _purgePreventers.add(blocker);

            DpsLog.d(DpsLogCategory.FILE_PURGE, "Added a purge Operation blocker. " +
                "Purge Operations should not be created until all blockers are removed. " +
                "Blocker: %s, New blocker count: %d", blocker.getClass().getSimpleName(), _purgePreventers.size());
        }
    }

    /**
     * Removes a purge operation blocker which was previously added. Once the blocker is removed,
     * a purge check is initiated, which may start the purging of files if too much space is
     * being used.
     *
     * @param blocker Blocker to remove.
     */
    public void removePurgeOperationBlocker(Object blocker) {
        synchronized (_purgePreventers) {
            // Removing an object that was never added changes nothing, but it still triggers a
            // purge check.
            _purgePreventers.remove(blocker);

            DpsLog.d(DpsLogCategory.FILE_PURGE, "Removed a purge Operation blocker. " +
                "Purge Operations should not be created until all blockers are removed. " +
                "Blocker: %s, New blocker count: %d", blocker.getClass().getSimpleName(), _purgePreventers.size());

            // This is called while holding _purgePreventers. initiatePurgeCheckIfNeeded only
            // schedules the loop on the executor, so the loop never runs under this lock.
            initiatePurgeCheckIfNeeded();
        }
    }

    /**
     * Send notification that we have received an error indicating that the disk is full.
     * Calling this method will initiate a purge check, forcing the removal of some data
     * from local storage.
     */
    public synchronized void onDiskFullFailure() {
        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
        // The flag makes the purge run even below the upper threshold. The loop then drains the
        // whole queue.
        _receivedDiskFullFailure.set(true);
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Schedules the purge processing loop if there is a reason to start purging.
     * This may be that the storage reached the upper threshold, or we have receieved a disk
     * full failure.
     */
    private void initiatePurgeCheckIfNeeded()
    {
        // Callers may hold the manager's monitor when they get here, so the lock order is manager
        // first, then _purgePreventers. The purge loop releases _purgePreventers before it takes
        // the manager's lock.
        synchronized (_purgePreventers) {
            // Start the purging process
            // First check whether we are allowed to start the process
            if (_purgePreventers.isEmpty() &&
                (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) &&
                !_purgeNeeded.getAndSet(true))
            {
                // getAndSet(true) allows at most one pending schedule. Further checks do nothing
                // until the loop clears the flag.
                _executor.execute(_purgeRunnable);
            }
        }
    }

    /**
     * Register a purge blocker for the purgeable item with the given purge blocker.
     */
    public synchronized void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker) {
        // Registering the same blocker twice for one item counts once, because blockers are kept
        // in sets.
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

        // A new comparable is measured and counted in _bytesConsumed but is not queued. A blocked
        // item must not be polled.
        if(comparable == null)
        {
            // No one is using the item and it was previously not registered
            // Create a new purge operation item
            comparable = createPurgeComparable(purgeable);
        }
        else
        {
            // The queue's ordering depends on the blocked state and is not recomputed in place, so
            // blocked items are taken out. PurgeComparable does not override equals, so this
            // removes that exact instance.
            _purgeQueue.remove(comparable);
        }

        // Register the comparable with a purge blocker
        comparable.addPurgeBlocker(blocker, isPinnedBlocker);

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, " +
            "isPinnedBlocker: %b, %s: %s, blocker: %s",
            comparable.getPurgeBlockerByNonPinningCount(), comparable.getPurgeBlockerByPinningCount(),
            isPinnedBlocker, purgeable.getClass().getSimpleName(), purgeable.getId(),
            blocker.getClass().getSimpleName());

        // The same item may be mid-purge in the loop. Checking by reference under this lock
        // cancels that operation.
        if (_purgeOperation != null && _purgeOperation.getPurgeable() == purgeable) {
            // Cancel the purge of the currently purged Purgeable
            _purgeOperation.cancel();
        }

        // Ensure Shared resource that we have a dependency on only downloaded the pinned version
        if (purgeable instanceof DynamicContent && isPinnedBlocker)
        {
            // This is a dynamic content, and it has been pinned
            updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
        }

        // Pinned items count as 0 bytes in updateSize, so the first pin re-measures the item. For
        // example, a 50000000-byte item yields a diff of -50000000, and that is subtracted from
        // _bytesConsumed.
        if (isPinnedBlocker &&
            // First pin blocker for this item
            comparable.getPurgeBlockerByPinningCount() == 1)
        {
            // We are guaranteed that the purgeable is in the map, we have just
            // created it above if it wasn't present already.
            this.updatePurgeableSize(purgeable);
        }
    }

    /**
     * Unregister a purge blocker for the purgeable item with a given purge blocker.
     *
     * The item will only be purgeable once there are no purge blockers at all.
     *
     * @param purgeable The item for which a purge blocker should be removed
     * @param blocker the blocker object
     * @param isPinnedBlocker true if the item should be removed from the pin blockers,
     *                        non-pin blockers otherwise
     * @param allowLastAccessedTimeUpdate true if we should update the file accessed time, false
     *                                    otherwise
     */
    public synchronized void unregisterPurgeBlocker(Purgeable purgeable,
                                                    Object blocker,
                                                    boolean isPinnedBlocker,
                                                    boolean allowLastAccessedTimeUpdate)
    {
        // An item that was never registered is only logged. The call creates nothing.
        if(_purgeablesOnDisk.get(purgeable) == null)
        {
            // Purge blocks should never be unregistered for not previously registered items.
            DpsLog.w(DpsLogCategory.FILE_PURGE,
                "Could not unregister purge blocker %s. No purge blockers previously registered for " +
                    "purgeable %s", blocker,
                purgeable.getId());
        }
        else
        {
            // Purge blockers should be unregistered with the same parameters with which they were
            // registered.
            PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

            // The pin flag must match the one used at registration, since pin and non-pin blockers
            // live in separate sets.
            if (comparable != null &&
                // Remove the blocker
                comparable.removePurgeBlocker(blocker, isPinnedBlocker)) {

                DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, " +
                    "isPinnedBlocker: %b, %s: %s, blocker: %s",
                    comparable.getPurgeBlockerByNonPinningCount(),
                    comparable.getPurgeBlockerByPinningCount(),
                    isPinnedBlocker, purgeable.getClass().getSimpleName(), purgeable.getId(),
                    blocker.getClass().getSimpleName());

                // Ensure Shared resource that we have a dependency on only downloaded the pinned version
                if (purgeable instanceof DynamicContent && isPinnedBlocker)
                {
                    // This is a dynamic content, and it has been pinned
                    updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
                }

                // The access time is refreshed only when the last non-pin blocker goes, and only
                // if the caller allows it. Removing a pin never touches the access time.
                if (allowLastAccessedTimeUpdate &&
                    // Only update when the last non-pinning blocker has been removed
                    !isPinnedBlocker && !comparable.isPurgeBlockedByNonPinning()) {
                    comparable.updateLastAccessedTime();
                }

                // Purgeable has no more use
                if (!comparable.isPurgeBlocked()) {
                    // Re-register this Purgeable
                    DpsLog.v(DpsLogCategory.FILE_PURGE,
                        "No purge blockers remain. Adding Purgeable back into purge queue %s",
                        purgeable.getId());

                    // The item goes back into the queue only once both blocker sets are empty.
                    _purgeQueue.add(comparable);
                    // While pinned, the item was counted as 0 bytes. Re-measuring adds its size
                    // back, and that also triggers the purge check.
                    if (isPinnedBlocker)
                    {
                        // The item is no longer pinned, so its size counts again.
                        updatePurgeableSize(purgeable);
                    }
                    else
                    {
                        // The standard unregistration scenario where the new usage count is zero.
                        // This item will be a potential for file purges.
                        initiatePurgeCheckIfNeeded();
                    }
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.FILE_PURGE,
                    "Could not unregister purge blocker %s. " +
                        "This purge blocker was not previously registered for purgeable %s", blocker,
                    purgeable.getId());
            }
        }
    }

    /**
     * Updates the shared resource purge blockers for the given dynamic content.
     * This will make sure that only pinned shared resources remain downloaded.
     *
     * <p>The method also registers signal handlers for currentVersion changes to ensure
     * that the pinned version of a shared resource remains downloaded. In case currentVersion
     * changes, this method will again be called.
     *
     * <p>If the dynamic content is no longer pinned when currentVersion changes, we will stop
     * listening for currentVersion changes on that shared resource.
     *
     * @param dynamicContent DynamicContent to create shared resource purge blockers on.
     */
    public synchronized void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent)
    {
        // A null DynamicContent is rejected here rather than failing inside the map lookup.
        if(dynamicContent == null)
        {
            throw new IllegalArgumentException("DynamicContent must not be null");
        }

        PurgeComparable comparable = _purgeablesOnDisk.get(dynamicContent);

        if(comparable == null)
        {
            // An unknown item is measured and counted but not queued, as in registerPurgeBlocker.
            comparable = createPurgeComparable(dynamicContent);
        }

        updateSharedResourcePurgeBlockers(dynamicContent, comparable);
    }

    /**
     * Updates the shared resource purge blockers for the given dynamic content.
     * This will make sure that only pinned shared resources remain downloaded.
     *
     * <p>The method also registers signal handlers for currentVersion changes to ensure
     * that the pinned version of a shared resource remains downloaded. In case currentVersion
     * changes, this method will again be called.
     *
     * <p>If the dynamic content is no longer pinned when currentVersion changes, we will stop
     * listening for currentVersion changes on that shared resource.
     *
     * @param dynamicContent DynamicContent to create shared resource purge blockers on.
     * @param purgeComparable Purge comparable object of the dynamic content.
     */
    private synchronized void updateSharedResourcePurgeBlockers(
        final DynamicContent dynamicContent,
        final PurgeComparable purgeComparable) {

        Collection<DynamicContentSharedResource> dynamicContentSharedResources = null;

        // Shared resources come from the downloaded objects when they exist, otherwise from the
        // manifest. If neither is available, nothing changes and _pinnedSharedResources keeps its
        // previous entry.
        if (dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            // We have downloaded and instantiated the SharedResource objects. We can use these
            dynamicContentSharedResources = dynamicContent.getSharedResources();
        }
        else {
            // We have not downloaded the content. In this case, we need to inspect our JSON
            // manifest
            ManifestJsonDescriptor jsonDescriptor = dynamicContent.getManifestJson();

            if (jsonDescriptor != null) {
                dynamicContentSharedResources = jsonDescriptor.sharedResourcesMap.values();
            }
        }

        if (dynamicContentSharedResources != null) {
            // This holds the resources pinned for this content on the previous call. Anything not
            // pinned again below is released at the end.
            List<SharedResource> oldPinnedSharedResources = _pinnedSharedResources.get(dynamicContent);

            if (oldPinnedSharedResources == null) {
                oldPinnedSharedResources = new ArrayList<SharedResource>();
            }

            List<SharedResource> newPinnedSharedResources = new ArrayList<SharedResource>();

            for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
                final UnversionedReference<SharedResource> ref = dynamicContentSharedResource.getSharedResource();

                // getCurrent() is read on each call, so a version change can return a different
                // SharedResource than the one pinned before.
                final SharedResource sharedResource = ref.getCurrent();
                final PurgeComparable sharedResourceComparable = _purgeablesOnDisk.get(sharedResource);


                // The DynamicContent itself is the pin blocker on each shared resource. That ties
                // every shared-resource pin to the content that caused it.
                if (purgeComparable.isPurgeBlockedByPinning()) {
                    // The dynamic content which has this shared resource
                    // has been pinned. We need to ensure that the latest version
                    // of the shared resource is downloaded
                    registerPurgeBlocker(sharedResource, dynamicContent, true);
                    // Each call that sees the content pinned replaces this content's handler for
                    // the reference, on the signal and in _sharedResourceUpdateHandlers.
                    newPinnedSharedResources.add(sharedResource);

                    // Subscribe to the currentVersion
                    Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> versionHandler =
                            new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {

                                // The handler runs its check under the manager's lock. It
                                // recomputes pins only while the content is still pinned, and
                                // otherwise unsubscribes.
                                @Override
                                public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes) {

                                    for (PropertyChange<UnversionedReference<SharedResource>> change : changes) {

                                        synchronized (PurgeManager.this) {
                                            if ("currentVersion".equals(change.getPropertyName())) {
                                                // Update the pin purge blockers if the dynamic
                                                // content in which this shared resource is
                                                // contained is still pinned
                                                if (purgeComparable.isPurgeBlockedByPinning()) {
                                                    DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                        "Shared resource version changed on \"%s\". " +
                                                            "Updating shared resources for dynamicContent " +
                                                            "\"%s\"",
                                                        ref.getEntityId(), dynamicContent.getId());
                                                    updateSharedResourcePurgeBlockers(
                                                            dynamicContent);
                                                } else {
                                                    // If the dynamic content is no longer pinned,
                                                    // we don't need to watch this shared resource
                                                    DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                        "Shared resource version changed. However, " +
                                                            "dynamicContent \"%s\" is no longer pinned. " +
                                                            "We will stop watching for version changes " +
                                                            "on shared resource \"%s\".",
                                                        dynamicContent.getId(), ref.getEntityId());
                                                    // The handler unsubscribes itself from the signal,
                                                    // the handler set and the per-content map together.
                                                    ref.getChangedSignal().remove(this);
                                                    _sharedResourceUpdateHandlers.remove(this);
                                                    _sharedResourceVersionHandlers.get(dynamicContent).values().remove(this);
                                                }
                                            }
                                        }
                                    }
                                }
                            };

                    // Handlers are tracked here, per content and reference, as well as on the
                    // signal. The removal path above drops all three.
                    Map<Object, Signal.Handler> handlers = _sharedResourceVersionHandlers.get(dynamicContent);
                    if (handlers == null) {
                        handlers = new HashMap<Object, Signal.Handler>();
                        _sharedResourceVersionHandlers.put(dynamicContent, handlers);
                    }
                    Signal.Handler previousHandler = handlers.put(ref.getEntityId(), versionHandler);
                    if (previousHandler != null) {
                        ref.getChangedSignal().remove(previousHandler);
                        _sharedResourceUpdateHandlers.remove(previousHandler);
                    }
                    _sharedResourceUpdateHandlers.add(versionHandler);
                    ref.getChangedSignal().add(versionHandler);
                } else if (sharedResourceComparable != null &&
                           sharedResourceComparable.isPurgeBlockedByPinning(dynamicContent)) {
                    // Shared resource was previously pinned. This is no longer the case.
                    // DO NOT update the last accessed time on the file.

                    unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);

                    // A resource released here is dropped from the old list so the loop below does
                    // not unregister it a second time.
                    oldPinnedSharedResources.remove(sharedResource);
                }
            }

            // Old pins missing from the new list are released, with no access-time update. This
            // covers a shared resource whose current version changed.
            for (SharedResource oldPinnedSharedResource : oldPinnedSharedResources) {
                if (!newPinnedSharedResources.contains(oldPinnedSharedResource)) {
                    // This shared resource was previously pinned
                    // it is no longer needed
                    unregisterPurgeBlocker(oldPinnedSharedResource, dynamicContent, true, false);
                    DpsLog.d(DpsLogCategory.FILE_PURGE,
                        "Detected that a version of a shared resources is no longer " +
                            "on dynamicContent \"%s\". Removing pinning purge blocker from \"%s\".",
                        dynamicContent.getId(), oldPinnedSharedResource.getId());
                }
            }


            // The stored list is replaced on every call where resources were found, including when
            // the content is no longer pinned. In that case the list is empty.
            _pinnedSharedResources.put(dynamicContent, newPinnedSharedResources);
        }
    }

    /**
     * Updates the tracked size of the given purgeable item, registering it if needed.
     *
     * @param purgeable The resource for which the change occurred.
     */
    public synchronized void updatePurgeableSize(Purgeable purgeable) {
        // For a new item, the measurement in the constructor is its whole contribution to the
        // total. For a known item, only the change is applied.
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

        if(comparable == null)
        {
            // This item wasn't registered yet. Register it now
            comparable = createPurgeComparable(purgeable);

            // Add the item to the queue
            _purgeQueue.add(comparable);
        }
        else
        {
            // Update the size
            long diff = comparable.updateSize();

            // The diff may be negative. For example, a tracked size of 12000000 bytes re-measured
            // at 10000000 gives a diff of -2000000. The total is clamped at 0.
            if (_bytesConsumed.addAndGet(diff) < 0) {
                // Should never get here
                DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize " +
                    "_bytesConsumed < 0, reset it to 0");
                _bytesConsumed.set(0);
            }
        }

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());

        initiatePurgeCheckIfNeeded();
    }

    /**
     * Updates the purgeable last accessed time.
     *
     * @param purgeable The resource for which the change occurred.
     * @param key The modification key used to update the last accessed time for this item.
     */
    public void updateLastAccessedTime(Purgeable purgeable, ModificationKey key) {

        // An unknown item is registered and queued before its time is updated.
        PurgeComparable comparable;
        synchronized (this) {
            comparable = _purgeablesOnDisk.get(purgeable);

            if(comparable == null)
            {
                // This item wasn't registered yet. Register it now
                comparable = createPurgeComparable(purgeable);

                // Add the item to the queue
                _purgeQueue.add(comparable);
            }
        }

        // This persists on the calling thread through the modification key, unlike the no-argument
        // overload, which uses the executor.
        comparable.updateLastAccessedTime(key);
    }

    /**
     * Creates a new purge comparable item for the given purgeable and updates the total
     * size used.
     */
    private PurgeComparable createPurgeComparable(Purgeable purgeable) {
        // The caller must check _purgeablesOnDisk first. This method replaces any existing entry
        // and adds its size to the total again.
        PurgeComparable item = new PurgeComparable(purgeable);

        // Put the item into a map so we can later retrieve it
        _purgeablesOnDisk.put(purgeable, item);

        // Update the bytes consumed by this new item
        _bytesConsumed.addAndGet(item.getPurgeableSize());

        // The new item is not queued. Callers queue it only when it is unblocked.
        return item;
    }

    /**
     * An comparable which allows us to order documents by their last access time
     */
    private class PurgeComparable implements Comparable<PurgeComparable> {

        /**
         * This is the size last added to _bytesConsumed for this item. updateSize returns changes
         * relative to it.
         */
        private long _sizeInBytes = 0;

        /** Items which will block purge operations */
        private final Set<Object> _purgeBlockers = new HashSet<Object>();
        /**
         * Items which will block purge operations because the item is pinned.
         */
        private final Set<Object> _purgePinBlockers = new HashSet<Object>();

        /** Item whose size we are tracking */
        public final Purgeable purgeable;

        /** Last accessed time */
        private AtomicLong _lastAccessedTime;

        /** Local folder to look for data */
        private final File _fileDir;
        /** Local folder to look for data */
        private final File _cacheDir;

        /**
         * Constructor for PurgeComparable object.
         * @param purgeable The purgeable item whose size we are observing
         */
        public PurgeComparable(Purgeable purgeable) {
            this.purgeable = purgeable;
            // The access time starts from the persisted value, so restarts keep the purge order.
            _lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());


            // The item's data sits in a folder named by its local storage id, under both the
            // external files directory and the external cache directory.
            _fileDir = new File(_filesDir, purgeable.getLocalStorageId());

            // The field of the same name in this class hides the manager's cache directory, which
            // is why the outer instance is named explicitly here.
            _cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());

            // Update the size before we use it
            this.updateSize();
        }

        /**
         * Updates the last accessed time on this item and persists it through an operation
         * run on the executor.
         *
         * To update the last accessed time with a modification key use the method
         * below.
         */
        public void updateLastAccessedTime() {
            // Update the last accessed time of this document
            _lastAccessedTime.set(System.currentTimeMillis());

            // The update time runnable will only update the time if it is not already
            // in the process of getting updated
            _executor.execute(_updateTimeOperationRunnable);
        }

        /**
         * Updates the last accessed time on this item, using the given modification key.
         *
         * @param key modification key used to update the last accessed time for this item.
         */
        public void updateLastAccessedTime(ModificationKey key) {
            // Update the last accessed time of this document
            long lastAccessedTime = System.currentTimeMillis();
            // The in-memory time changes first. The PurgeComparable already in the queue is not
            // re-sorted by this.
            _lastAccessedTime.set(lastAccessedTime);

            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
                purgeable.getClass().getSimpleName(), lastAccessedTime, purgeable.getId());

            purgeable.setLastAccessedTime(key, lastAccessedTime);
        }

        /**
         * @return If this item is being used by any thread. If this is the case, the item will
         *         never be purged. This will always return true if the @link #_purgeBlockers
         *         or @link #_purgePinBlockers are not empty.
         */
        public synchronized boolean isPurgeBlocked() {
            // Either kind of blocker keeps the item out of the purge loop.
            return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
        }

        /**
         * @return If this item is being used by any thread requiring that the file be downloaded.
         */
        public synchronized boolean isPurgeBlockedByPinning() {
            return !_purgePinBlockers.isEmpty();
        }

        /**
         * @return If this item is being used by any thread not requiring to download the file.
         */
        public synchronized boolean isPurgeBlockedByNonPinning() {
            return !_purgeBlockers.isEmpty();
        }

        /**
         * @return If this item is being used by a particular pinning thread
         */
        public synchronized boolean isPurgeBlockedByPinning(Object blocker) {
            return _purgePinBlockers.contains(blocker);
        }

        /**
         * @return the number of blockers (pinning purge blockers)
         */
        public synchronized int getPurgeBlockerByPinningCount() {
            return    _purgePinBlockers.size();
        }

        /**
         * @return the number of blockers (non pinning purge blockers)
         */
        public synchronized int getPurgeBlockerByNonPinningCount() {
            return _purgeBlockers.size();
        }

        /**
         * Register a purge blocker for this item.
         *
         * @param blocker The purgeable which requires exclusive access to underlying resource
         * @param isPinned If the blocker requires the file to be downloaded
         */
        public synchronized void addPurgeBlocker(Object blocker, boolean isPinned) {
            if(isPinned) {
                _purgePinBlockers.add(blocker);
            } else {
                _purgeBlockers.add(blocker);
            }
        }

        /**
         * Removes a purge blocker which was previously added
         *
         * @param blocker The blocker to remove.
         * @param isPinned If the blocker requires the file to be downloaded
         * @return Whether the purge blocker was found, and was removed from the set
         */
        public synchronized boolean removePurgeBlocker(Object blocker, boolean isPinned) {
            if(isPinned) {
                return _purgePinBlockers.remove(blocker);
            } else {
                return _purgeBlockers.remove(blocker);
            }
        }

        /**
         * Recomputes the size on disk of this item. Pinned items count as 0 bytes.
         *
         * @return the difference between the new and the previous size
         */
        public synchronized long updateSize() {
            // Only measure the directories if the item is not pinned
            long totalFilesSize = _purgePinBlockers.isEmpty() ? _fileUtils.getDirectorySize(_fileDir) : 0;
            // While any pin blocker exists, both directories count as 0. Unpinning followed by
            // updateSize restores the real size.
            long cacheSize = _purgePinBlockers.isEmpty() ? _fileUtils.getDirectorySize(_cacheDir) : 0;
            long newSize = totalFilesSize + cacheSize;
            // For example, 30000000 bytes in the files folder plus 5000000 in the cache, against
            // 20000000 tracked before, gives a diff of 15000000.
            long diff = newSize - _sizeInBytes;

            _sizeInBytes = newSize;

            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s",
                !_purgePinBlockers.isEmpty(), cacheSize, totalFilesSize, _sizeInBytes, purgeable.getId());

            return diff;
        }

        /**
         * @return the last computed size of this item in bytes
         */
        public long getPurgeableSize() {

            return _sizeInBytes;
        }

        /**
         * Persists the last accessed time, skipping the run if an update is already in progress.
         */
        private final Runnable _updateTimeOperationRunnable = new Runnable() {
            // There is one Runnable per comparable. This flag makes an overlapping run return
            // without writing anything.
            private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

            @Override
            public void run() {
                // The time is read when the operation is created, so the latest in-memory value is
                // the one persisted.
                if(_isUpdatingAccessedTime.getAndSet(true) == false) {
                    try {
                        UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(purgeable, _lastAccessedTime.get());
                        operation.run();
                    } finally {
                        _isUpdatingAccessedTime.set(false);
                    }
                }
            }
        };
        /**
         * Orders unblocked items before blocked ones. Among unblocked items, the least
         * recently accessed item comes first.
         *
         * @param another the object to be compared.
         * @return -1, 0 or 1; -1 if the argument is null
         */
        @Override
        public int compareTo(PurgeComparable another) {
            // A null argument sorts after this item.
            int ret = -1;

            if(another != null) {
                boolean isMeBlocked = this.isPurgeBlocked();
                boolean isOtherBlocked = another.isPurgeBlocked();

                // Unblocked items sort first. Blocked items compare equal to each other.
                if (isMeBlocked && isOtherBlocked) {
                    ret = 0;
                } else if (!isMeBlocked && isOtherBlocked) {
                    ret = -1;
                } else if (isMeBlocked && !isOtherBlocked) {
                    ret = 1;
                } else {
                    // Among unblocked items, the older access time comes first. An item accessed
                    // at 1000 is polled before one accessed at 2000. Equal times compare as 0, and
                    // the queue then picks either.
                    if (_lastAccessedTime.get() == another._lastAccessedTime.get()) {
                        ret = 0;
                    } else {
                        ret = _lastAccessedTime.get() < another._lastAccessedTime.get() ? -1 : 1;
                    }
                }
            }

            return ret;
        }
    }
}
