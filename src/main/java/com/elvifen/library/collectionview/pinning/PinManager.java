package com.elvifen.library.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.pinning.PinCollectionOperationList;
import com.elvifen.library.operation.update.EntityUpdateCheckOperation;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.ActivityLifecycleService;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.ExceptionUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.CalledFromWrongThreadException;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.elvifen.library.debug.log.DpsLogCategory.PINNING;

/**
 * <p>Manages the Operations for downloading and pinning FilteredCollections and their
 * Elements.</p>
 *
 * <p>This class keeps a map of entityId to pin Operations so that pin Operations can be
 * paused and resumed, and so we can verify when an Operation has completed that it
 * corresponds to the same FilteredCollection as the one being pinned.</p>
 */
@Singleton
public class PinManager
{
	/** Pending pin Operations, keyed by the entityId of the collection being pinned. */
	private final Map<String, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<>();

	/** Collections waiting to be pinned. The collection at the top of the stack is the one
	  * being downloaded; the others are paused. Each entry also holds the handlers of its
	  * Operation so it can clean itself up when it completes. */
	private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<>();

	/** Watch for the network connection changing so we can automatically resume our current
	  * download. */
	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
	{
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> change)
		{
			NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
			NetworkInfo newValue = (NetworkInfo) change.getNewValue();

			// If we go from disconnected to connected we want to automatically resume our
			// download (or retry our download if it has failed).
			if (( oldValue == null || !oldValue.isConnected())
					&& ( newValue  != null && newValue.isConnected()))
			{
				DpsLog.d(PINNING, "We're back online. Retrying pinning Operation if necessary.");
				retryPinningIfNecessary();
			}
		}
	};

	/** Watch for activities being resumed. This is a not-so-guaranteed way to handle the
	 *  case where download was terminated while the app was closed. We basically want to
	 *  try and continue downloading if the user goes back into the app.
	 */
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity activity)
		{
			// Only retry the pinning operation if they are entering the CollectionActivity.
			if (activity instanceof CollectionActivity)
			{
				DpsLog.d(PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
				retryPinningIfNecessary();
			}
		}
	};

	private final OperationFactory _operationFactory;
	private final BackgroundExecutor _executor;
	private final DatabaseUtils _databaseUtils;
		private final CollectionEvents _collectionEvents;
	private final ExceptionUtils _exceptionUtils;
	private final PinUtils _pinUtils;
	private final NetworkUtils _networkUtils;
	private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
    private final PreferencesService _preferenceService;
	private final ThreadUtils _threadUtils;

	@Inject
	public PinManager(OperationFactory operationFactory,
	                  BackgroundExecutor executor,
	                  SignalFactory signalFactory,
	                  NetworkUtils networkUtils,
	                  ActivityLifecycleService activityLifecycleService,
	                  DatabaseUtils databaseUtils,
	                  PreferencesService preferenceService,
								CollectionEvents collectionEvents,
	                  ExceptionUtils exceptionUtils,
	                  PinUtils pinUtils,
	                  ThreadUtils threadUtils)
	{
		_operationFactory = operationFactory;
		_executor = executor;
		_databaseUtils = databaseUtils;
			_collectionEvents = collectionEvents;
		_exceptionUtils = exceptionUtils;
		_pinUtils = pinUtils;
		_networkUtils = networkUtils;
		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		_operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;
		_threadUtils = threadUtils;

		// In preflight mode with no stored account, all pinned content is dropped instead of
		// resumed. unpinAllCollections clears the key and then stores the signed-in Adobe ID, so
		// on the next start this branch is skipped.
		if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null)
		{
			unpinAllCollections();
		}
		else
		{
			// Restart operations to resume downloads from where we left off. (We check the database
			// since we don't keep track of downloads across app sessions.)

			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// This runs on the background executor because it reads the database. A null
					// entityId selects collections of every entityId, and only collections whose
					// pin state is not NONE are returned.
					List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE,
							"lastAccessedTime", null, true);
					DpsLog.d(PINNING, "Found %d collection(s) that have a pin state", collections.size());

					for (FilteredCollection collection : collections)
					{
						// The true argument checks against the locally known entitlement, the same
						// form the update path uses when offline, so no network is needed at
						// startup.
						if (!collection.isEntitled(true))
						{
							// If the FilteredCollection is no longer entitled we can unpin it.
							unpinCollection(collection);
						}
						else if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
								|| collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))
						{
							DpsLog.d(PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());

							List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);
							// With no CollectionElement, null is passed and elements download in
							// order rather than by scroll position.
							if (collectionElements.isEmpty())
							{
								DpsLog.d(PINNING, "Failed to find a CollectionElement parent. Elements will be be downloaded from first to last instead of prioritized based off of scroll position.");
								// The silent flag is restored from the stored
								// PIN_IN_PROGRESS_SILENT state, so a silent pin stays silent after
								// a restart.
								pinCollection(null, collection, collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
							}
							else
							{
								// For now, just take the first CollectionElement.
								pinCollection(collectionElements.get(0), collection, collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Pause any downloads that are currently in progress.
	 */
	public synchronized void pauseDownloads()
	{
		// Only the top of the stack can be downloading; every entry below it is already paused.
		if (!_pendingCollectionsStack.isEmpty())
		{
			CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
			PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());

			if (operation == null)
			{
				DpsLog.w(PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
			}
			else
			{
				DpsLog.d(PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
				operation.pause();
			}
		}
		else
		{
			DpsLog.v(PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
		}
	}

	/**
	 * Resume the download at the top of the pin stack.
	 */
	public synchronized void resumeDownloads()
	{
		// Resumes only the top entry, which keeps the one-active-download rule.
		if (!_pendingCollectionsStack.isEmpty())
		{
			CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
			PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());

			if (operation == null)
			{
				DpsLog.w(PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
			}
			else
			{
				DpsLog.d(PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
				operation.resume();
			}
		}
		else
		{
			DpsLog.v(PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
		}
	}

	/**
	 * Checks for an update of the referenced collection, refreshes its entitlement if needed and
	 * then pins the latest version. Must not be called on the main thread.
	 *
	 * @param collectionElement the collection element that was saved
	 * @param unrefc the reference to the collection to pin
	 * @param isSilent if the pin action should be silent, i.e. without notifications and analytics
	 * @return the pin Operation, or null if the collection could not be pinned
	 */
	public PinCollectionOperationList checkForUpdateAndPinCollection(CollectionElement collectionElement, UnversionedReference<FilteredCollection> unrefc, boolean isSilent)
	{
		// This method blocks on the update check and the entitlement refresh, so it must run off
		// the main thread.
		if (_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("We should not perform updates on the main thread.");
		}

			// Check for updates
		EntityUpdateCheckOperation updateOperation = unrefc.checkForUpdate();
		// A failed or throwing update check is only logged. The method goes on with whatever
		// getLatest returns, which may be the version already stored.
		try {
			updateOperation.resume();
			updateOperation.waitForCompletion();
		} catch (Exception e) {
			DpsLog.e(PINNING, e);
		}

		FilteredCollection latestFilteredCollection = unrefc.getLatest();
		if (!latestFilteredCollection.isPinnable())
		{
			DpsLog.e(PINNING, "Attempting to pin a collection which cannot be pinned: %s", latestFilteredCollection.getEntityId());
			return null;
		}

		boolean isOnline = _networkUtils.isOnline();
		DpsLog.i(PINNING, "Network Utilities are %s online.", (isOnline ? "" : "not"));

		// Check for entitlements.
		if (!latestFilteredCollection.hasEntitlement())
		{
			// Refresh entitlement, which is required for pinning.
			DpsLog.i(PINNING, "Entitlements are not available for collection %s.  Refreshing.", latestFilteredCollection.getEntityId());
			// Any failure to get or complete the entitlement refresh ends the pin with null rather
			// than pinning without an entitlement.
			Operation entitlementOperation = latestFilteredCollection.refreshEntitlements();
			if (entitlementOperation == null)
			{
				DpsLog.e(PINNING, "Refresh operation was null for entitlement for %s", latestFilteredCollection.getEntityId());
				return null;
			}
			else
			{
				try {
					entitlementOperation.waitForCompletion();
				} catch (Exception e) {
					DpsLog.e(PINNING, e);
					return null;
				}
				if (entitlementOperation.getState() == OperationState.FAILED)
				{
					DpsLog.e(PINNING, "Failed to refresh entitlement for %s", latestFilteredCollection.getEntityId());
					return null;
				}
			}
		}

		// When offline, the entitlement check is made against the locally known entitlement.
		if (!latestFilteredCollection.isEntitled(!isOnline))
		{
			DpsLog.e(PINNING, "Attempting to pin a collection (%s) to which the user is not entitled.", latestFilteredCollection.getEntityId());
			return null;
		}

		// Start the pinning progress
		return pinCollection(collectionElement, latestFilteredCollection, isSilent);
	}

	/**
	 * Adds a collection to the pin map, pausing other download operations if there are any. The pin map keeps track of which collections should be downloaded, and whether/when those
	 * downloads have been paused.
     *
     * @param collectionElement the CollectionElement through which we want to pin our FilteredCollection. May be null.
	 * @param collection the collection to download.
	 * @param isSilent if the pin action should be silent, i.e. without notifications and analytics
	 */
	public synchronized PinCollectionOperationList pinCollection(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent)
	{
		// Rules kept here: at most one operation per entityId in the map, and the top of the stack
		// is the only download that runs. Versions are told apart by object identity, not by
		// entityId.
		PinCollectionOperationList newOperation = null;
		final String collectionId = collection.getId();

		DpsLog.i(PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

		// The Operation map is indexed by entityId, so there must only be one Operation
		// downloading a collection with a specific entityId.
		CollectionToPin collectionToPin = null;
		PinCollectionOperationList operationCopy = null;
		int i;

		// iterate over pending collections and determine if they are downloading with an older version of the collection
		for (i = _pendingCollectionsStack.size() - 1; i >= 0; --i)
		{
			CollectionToPin oldCollectionToPin = _pendingCollectionsStack.get(i);
			String entityId = oldCollectionToPin.collection.getEntityId();

			if (entityId != null && entityId.equals(collection.getEntityId()))
			{
				// This compares identity on purpose. The same entityId on a different instance
				// counts as another version and is cancelled below.
				if (oldCollectionToPin.collection == collection)
				{
					// Found a CollectionToPin with a matching FilteredCollection.
					collectionToPin = oldCollectionToPin;
					operationCopy = _pendingPinOperationsMap.get(entityId);

					DpsLog.d(PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", i, collectionId);
					if (operationCopy == null)
					{
						DpsLog.w(PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
					}

					// The break leaves i at the matching index. The repositioning below relies on
					// it, and earlier removals in this loop were all at higher indices, so i is
					// still valid.
					break;
				}
				else
				{
					// We're pinning a different collection that has the same entity id. We should
					// cancel the other version before pinning this version.
					DpsLog.d(PINNING, "We're pinning a different collection that has the same entityId. Cancelling other version before pinning this version. "
							+ "ENTITY_ID:\"%s\", OLD:\"%s\", NEW:\"%s\"", entityId, oldCollectionToPin.collection.getId(), collection.getId());

					// Get rid of the record for the old version of the collection.
					_pendingCollectionsStack.remove(i);
					Operation oldOperation = _pendingPinOperationsMap.remove(entityId);
					if (oldOperation != null)
					{
						// Cancel the old download.
						oldOperation.cancel();
					}
				}
			}
		}

		boolean createNewOperation = false;
		boolean executeNewOperation = false;
		FilteredCollection newTopCollection = null;

		// Both the stack entry and its operation must be found to reuse them; otherwise a new
		// entry and operation are created.
		if (collectionToPin != null && operationCopy != null)
		{
			// We found a matching Operation for the collection we're trying to download. If
			// we're not at the top of the download stack, move ourselves to the top.
			boolean isAtTopOfTheStack = _pendingCollectionsStack.peek().collection == collectionToPin.collection;
			if (!isAtTopOfTheStack)
			{
                // This holds the entry that was on top before the move, so it can be paused below.
                newTopCollection = _pendingCollectionsStack.peek().collection;
				_pendingCollectionsStack.remove(i);
				_pendingCollectionsStack.push(collectionToPin);
			}

			// A FAILED operation cannot be resumed. Its map entry is removed and a replacement is
			// created, so the old operation's completion handler no longer matches the map.
			if (operationCopy.getState() == OperationState.FAILED)
			{
				// If we failed to pin this collection before, we won't be able to resume
				// the operation. We need to create a new one.
				DpsLog.d(PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
				_pendingPinOperationsMap.remove(collectionToPin.collection.getEntityId());
				createNewOperation = true;
				executeNewOperation = true;
			}
			else
			{
				DpsLog.d(PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", operationCopy.getState(), collectionId);
				operationCopy.resume();
			}
		}
		else
		{
			// This must be a new Operation!
			DpsLog.d(PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);

			collectionToPin = new CollectionToPin(collectionElement, collection, isSilent);

			// The collection currently at the top of the stack has to be paused.
			if (!_pendingCollectionsStack.isEmpty())
			{
			    newTopCollection = _pendingCollectionsStack.peek().collection;
			}

			_pendingCollectionsStack.push(collectionToPin);
			executeNewOperation = true;
			createNewOperation = true;

			// Network monitoring starts whenever an entry is pushed.
			// removeCollectionAndBeginNextPinInStack stops it once the stack is empty.
			_networkUtils.monitorNetworkState(this);
		}

		// The previous top is paused so that only the new top downloads.
		if (newTopCollection != null)
		{
			// We're starting a new download, pause any ongoing download
			PinCollectionOperationList operationToPause = _pendingPinOperationsMap.get(newTopCollection.getEntityId());
			if (operationToPause != null)
			{
				DpsLog.d(PINNING, "Pausing pin Operation from collection %s", operationToPause.getCollection().getId());
				operationToPause.pause();
			}
			else
			{
				DpsLog.w(PINNING, "We have a collection to pause but an Operation was not found for collection %s", newTopCollection.getId());
			}
		}

		if (createNewOperation)
		{
			DpsLog.d(PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilent, collectionId);

			// In every shown path executeNewOperation is set together with createNewOperation.
			newOperation = _operationFactory.createPinCollectionOperationList(collectionElement, collection, isSilent);

			// A final copy is needed so the anonymous handler can capture it.
			final CollectionToPin finalCollectionToPin = collectionToPin;
			// Set the handler to clean up the Operation when done.
			finalCollectionToPin.setOperation(newOperation, new Signal.Handler<Operation<OperationProgress>>()
			{
				@Override
				public void onDispatch(Operation<OperationProgress> operation)
				{
					// Handlers can run on another thread, so the map and stack are touched only
					// while holding the manager's lock.
					synchronized (PinManager.this)
					{
						// An operation that has been replaced in the map, by a newer version or by
						// a retry after failure, fails this check. Its completion then leaves the
						// stack alone.
						if (_pendingPinOperationsMap.get(collection.getEntityId()) == operation)
						{
							// N.B.: the operation may be in a failed state while the collection is considered pinned (pinned with error);
							// such a download is not retried.
							OperationState state = operation.getState();
							boolean isPinnedWithError = collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);

							// A plain failure stays in the map and on the stack.
							// retryPinningIfNecessary picks it up after reconnecting or on a
							// CollectionActivity resume.
							if (state == OperationState.FAILED && !isPinnedWithError)
							{
								// If the Operation failed, keep it to be retried later.
								DpsLog.w(PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
							}
							else
							{
								if (isPinnedWithError)
								{
									DpsLog.e(PINNING, operation.getThrowable(), "Pin Operation failed with an unrecoverable error. We won't retry this download.");
								}
								else
								{
									DpsLog.d(PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
								}
								// If the download succeeded or failed we can remove it
								removeCollectionAndBeginNextPinInStack(collection);
							}

							// Silent pins skip analytics and user notifications but still update
							// the notification display below.
							if (!finalCollectionToPin.isSilent)
							{
								// TODO better inform user of errors.
								// TODO handle cancellations?
								if (state == OperationState.COMPLETED)
								{
											_collectionEvents.trackDownloadCompleteByPinning(collection);
									_pinUtils.showDownloadCompletedNotification(collection);
								}
								else if (state == OperationState.FAILED)
								{
									ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());

									switch (failureType)
									{
										case NETWORK:
											_pinUtils.showDownloadFailedNoInternetNotification(collection);
											break;
										// FULL_DISK and OTHER show the same notification and
										// differ only in the tracked event.
										case FULL_DISK:
											_pinUtils.showDownloadFailedContentNotFoundNotification(collection);
									            _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
											break;
										case OTHER:
											_pinUtils.showDownloadFailedContentNotFoundNotification(collection);
										            _collectionEvents.trackDownloadTerminatedByError(collection);
											break;
										default:
											DpsLog.e(PINNING, "Unhandled failure type \"%s\". %s", failureType, collectionId);
									}
								}
							}
						}
						else
						{
							DpsLog.w(PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
						}

						// This runs for every removal dispatch, including ones for operations no
						// longer in the map.
						PinNotificationService.updateNotificationDisplay();
					}
				}
			},
					new Signal.Handler<Operation<OperationProgress>>()
					{
				@Override
				public void onDispatch(Operation<OperationProgress> operation)
				{
					OperationState operationState = operation.getState();
					switch (operationState)
					{
						// Operation has started!
						case ACTIVE:
							// The notification is refreshed only when the state becomes ACTIVE;
							// other state changes are ignored.
							PinNotificationService.updateNotificationDisplay();
							break;
						default:
							// No-op
					}
				}
			},
					new Signal.Handler<Operation<OperationProgress>>()
					{
				@Override
				public void onDispatch(Operation<OperationProgress> operation)
				{
					// TODO handle stopped Operations/cancellations
					PinNotificationService.updateNotificationProgress();
				}
			});

			// The handlers are attached before the operation is published in the map and before
			// start, so no early state or progress dispatch is missed.
			_pendingPinOperationsMap.put(collection.getEntityId(), newOperation);
			// Listeners hear about the operation before it starts.
			_operationAddedSignal.dispatch(collection);

			if (executeNewOperation)
			{
				try
				{
					// start on a freshly created operation is expected to run once only.
					newOperation.start();
				}
				catch (Operation.DoubleStartException e)
				{
					// This should be impossible.
					DpsLog.wtf(PINNING, "Double starting a newly created Operation.");
				}
			}
		}

		if (!createNewOperation)
		{
			// When an existing operation is reused, it is returned instead of a new one.
			newOperation = operationCopy;
		}

		return newOperation;
	}

	/**
     * If the given old version of a collection had a pin state, pinCollection() the given new version if it is pinnable.
     * Otherwise, unpinCollection() the old version. Returns the pin Operation of the new version, or null.
	 */
	public Operation pinUpdatedCollectionIfNecessary(CollectionElement newCollectionElement, FilteredCollection oldCollection, FilteredCollection newCollection)
	{
        // Returns null when the old version had no pin state or when it was unpinned.
        Operation ret = null;
        if( !oldCollection.isPinStateSet(FilteredCollection.PinState.NONE))
        {
            DpsLog.d(PINNING, "Old version of the collection had a pin state set. %s - %s", oldCollection.getEntityId(), oldCollection.getLocalStorageId());
            if(newCollection.isPinnable())
            {
                DpsLog.d(PINNING, "New version of the collection is pinnable. Pinning new version. %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());
                // The update pins silently if the old version was already fully pinned or was
                // pinning silently. Only a non-silent pin that was still in progress stays
                // non-silent.
                boolean isSilent = oldCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT) || oldCollection.isPinStateSet(FilteredCollection.PinState.PINNED);
                ret = pinCollection(newCollectionElement, newCollection, isSilent);
            }
            else
            {
                DpsLog.d(PINNING, "New version of the collection is NOT pinnable. Unpinning old version. newVersion = %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());
                unpinCollection(oldCollection);
            }
        }
        return ret;
	}

	/**
	 * Remove a collection and all of its elements from the pin map (the download map), and stop downloading it if it's in progress. This marks the collection as unpinned, and cancels if
	 * needed.
	 * <p/>
	 * Note that this call removes the FilteredCollection asynchronously, and may not be updated on the line of code that directly follows a call to this method.
	 *
	 * @param collection the collection to remove from the pin map
	 */
	public Operation unpinCollection(FilteredCollection collection)
	{
		DpsLog.i(PINNING, "Requesting collection become unpinned: %s", collection.getId());
		// Cancellation and stack removal happen under the lock, and the unpin operation is started
		// after it is released. A collection with no pending pin is still unpinned.
		synchronized(this)
		{
			PinCollectionOperationList pinOperation = getPinOperation(collection);
			if (pinOperation != null)
			{
				// The operation is cancelled before its map entry is removed.
				pinOperation.cancel();
				removeCollectionAndBeginNextPinInStack(collection);
			}
		}

		Operation op = collection.getOrCreateUnpinOperation();
		op.resume();

		return op;
	}

	/**
	 * Remove all collections with the specified entityId and all of their elements from the pin map (the download map), and stop downloading it if it's in progress. This marks the collection as unpinned,
	 * and cancels if needed.
	 *
         * @param collection Any version of the collection to unpin. The other versions will be determined based on the entityId.
	 */
	public Operation unpinAllCollectionVersions(FilteredCollection collection, boolean isUserInitiated)
	{
		DpsLog.d(PINNING, "Unpinning requested - for clearing all collections with entityId=%s", collection.getEntityId());

		// Versions are found by entityId inside the unpin operation list; this method does not
		// touch the pin stack or map.
		Operation op = _operationFactory.createUnpinCollectionOperationList(collection, isUserInitiated);
		op.resume();
		
		return op;
	}

	public void unpinAllCollections()
	{
		// Remove all collections (TODO handle cancellation of Operations)
		DpsLog.d(PINNING, "Unpinning requested - for clearing all collections");

                // The stored account is cleared first, and a new one is saved only after the
                // unpins have been issued.
                _preferenceService.setString("PreflightAccountInfo", null);

		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime",
																									null, true);
				for (FilteredCollection collection : collections)
				{
					if (!collection.isPinStateSet(FilteredCollection.PinState.NONE))
					{
						unpinCollection(collection);
					}
				}

                // Storing the current account lets the constructor resume instead of wiping pinned
                // content on the next preflight start.
                if (MainApplication.isPreflight())
                {
                    // Remember the account the pinned content belongs to.
                    AdobeAuthUserProfile profile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if (profile != null)
                    {
                        _preferenceService.setString("PreflightAccountInfo", profile.getAdobeID());
                    }
                }
			}
		});
	}

	public void unpinNonEntitledCollections()
	{
		// Remove all collections that are not entitled
		DpsLog.d(PINNING, "Unpinning requested - for clearing collections that are not entitled");

		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime",
						null, true);

				for (FilteredCollection collection : collections)
				{
					// Unlike startup, this uses the no-argument entitlement check.
					if (!collection.isEntitled())
					{
						unpinCollection(collection);
					}
				}
			}
		});
	}

	/**
	 * Remove a collection from the pin map (the download map) and begin downloading the next collection in the stack.
	 */
	private synchronized void removeCollectionAndBeginNextPinInStack(FilteredCollection collection)
	{
		// The map entry is removed by entityId before the stack is searched, so the removed
		// collection cannot be resumed below.
		_pendingPinOperationsMap.remove(collection.getEntityId());

		boolean shouldResumeNext = false;
		int i;

		for (i = 0; i <= _pendingCollectionsStack.size() - 1; ++i)
		{
			CollectionToPin collectionToPinTemp = _pendingCollectionsStack.get(i);

			// Identity match: another version with the same entityId stays on the stack.
			if (collectionToPinTemp.collection == collection)
			{
				// We found our matching FilteredCollection.
				_pendingCollectionsStack.remove(collectionToPinTemp);
				shouldResumeNext = true;
				break;
			}
		}

		if (!_pendingCollectionsStack.isEmpty())
		{
			// There is at least one more collection to pin in the stack; continue with the top one.
			CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();
			Operation operation = _pendingPinOperationsMap.get(nextCollectionToPin.collection.getEntityId());

			if (operation != null)
			{
				// The next entry is resumed only if the removed collection was actually on the
				// stack. pinCollection resumes it, or recreates it if it FAILED.
				if (shouldResumeNext)
				{
					DpsLog.d(PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollectionToPin.collection.getId());
					// This re-enters a synchronized method on the same monitor, which Java locks
					// allow.
					pinCollection(nextCollectionToPin.collectionElement, nextCollectionToPin.collection, nextCollectionToPin.isSilent);
				}
				else
				{
					DpsLog.d(PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollectionToPin.collection.getId());
				}
			}
			else
			{
				DpsLog.w(PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollectionToPin.collection.getId());
			}
		}
		else
		{
			// Monitoring stops once nothing is left to pin.
			_networkUtils.stopMonitoringNetworkState(this);
			DpsLog.d(PINNING, "Pin stack is empty. Done downloading pinned collections.");
		}
	}

	public Signal<FilteredCollection> getOperationAddedSignal()
	{
		return _operationAddedSignal;
	}

	/**
	 * Get the pin Operation for the given FilteredCollection.
     *
	 * @return The pin Operation for the given FilteredCollection. Null if the collection is
	 * not currently being pinned.
	 */
	public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection)
	{
		PinCollectionOperationList operation = _pendingPinOperationsMap.get(collection.getEntityId());

	    // An operation for another version with the same entityId is not reported for this
	    // collection.
	    if (operation != null && operation.getCollection() != collection)
	    {
	        // Ensure the given FilteredCollection is being pinned and not just a collection with the
		    // same entity id.
	        operation = null;
	    }

	    return operation;
	}

	/**
	 * Get the collection that is directly intended to be downloaded next.
     *
	 * @return The collection that is directly intended to be downloaded next. Null if no
	 * collection is waiting to be downloaded or if the top pin collection is silent.
	 */
	public synchronized CollectionToPin getTopPinCollection()
	{
		CollectionToPin top = null;
		// Returns null whenever the top entry is silent, even if non-silent entries lie below it.
		if (!_pendingCollectionsStack.isEmpty())
		{
			top = _pendingCollectionsStack.peek();
			if (top.isSilent)
			{
				top = null;
			}
		}
		return top;
	}

	/**
	 * Get a copy of the _pendingCollectionStack without silent collections.
     *
	 * @return A copy of the _pendingCollectionStack. Copy is made for thread safety
	 */
	synchronized Stack<CollectionToPin> getPendingCollectionsClone()
	{
		// Copy the stack so we are thread safe
		//noinspection unchecked
		Stack<CollectionToPin> copy = (Stack<CollectionToPin>) _pendingCollectionsStack.clone();
		// The clone is a shallow copy: entries are shared with the live stack, and only the
		// container is separate.
		Iterator<CollectionToPin> itr = copy.iterator();
		while (itr.hasNext())
		{
			CollectionToPin collectionToPin = itr.next();
			if (collectionToPin.isSilent)
			{
				// Remove any silent collections from the clone.
				itr.remove();
			}
		}
		return copy;
	}

	private synchronized void retryPinningIfNecessary()
	{
		if (!_pendingCollectionsStack.isEmpty())
		{
			CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
			Operation operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());

			if (operation != null)
			{
				// Only a FAILED top operation is retried; paused or active ones are left as they
				// are.
				if (operation.getState() == OperationState.FAILED)
				{
					pinCollection(collectionToPin.collectionElement, collectionToPin.collection, collectionToPin.isSilent);
				}
			}
		}
	}

	/**
	 * The result is a fraction from 0 to 1, not a percentage. For example, 0.4 means 40% done, and
	 * 1 is returned for any pinned collection.
	 */
	public double getDownloadPercent(FilteredCollection collection)
	{
		double downloadPercent = 0;

		if (collection.isPinStateSet(FilteredCollection.PinState.PINNED) ||
				collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
		{
			downloadPercent = 1;
		}
		else
		{
			PinCollectionOperationList operation = getPinOperation(collection);
			if (operation != null)
			{
				OperationProgress progress = operation.getProgress();
				if (progress != null)
				{
					downloadPercent = progress.getProgressPercent(); // range is 0 to 1
				}
			}
		}
		return downloadPercent;
	}

	/**
	 * Attempt to determine if the given FilteredCollection has a download in progress.
	 *
     * @param collection The FilteredCollection to check, must not be null.
	 * @return The download progress state of the collection.
	 */
	public PinProgressState getProgressState(FilteredCollection collection)
	{
		boolean isPinned = collection.isPinStateSet(FilteredCollection.PinState.PINNED) ||
				collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);

		PinProgressState state;
		if (isPinned)
		{
			state = PinProgressState.DOWNLOAD_COMPLETE;
		}
		else
		{
			final PinCollectionOperationList operation = getPinOperation(collection);
			if (operation != null)
			{
				// COMPLETED counts as active because the collection is not yet marked pinned in
				// this branch. States not listed fall through to the pin-state check.
				switch (operation.getState())
				{
					// Use the operation state to determine if we are paused or downloading.
					case ACTIVE:
					case COMPLETED:
						return PinProgressState.DOWNLOAD_ACTIVE;

					case PAUSED:
					case CANCELLED:
					case INITIALIZED:
					case FAILED:
						return PinProgressState.DOWNLOAD_PAUSED;
				}
			}

			boolean isInProgress = collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
					|| collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);

			if (isInProgress)
			{
				// The collection is marked as in progress but no Operation is downloading it.
				DpsLog.w(PINNING, "Collection download is in progress for a collection that the PinManager has not created an operation for. %s", collection.getEntityId());
				state = PinProgressState.DOWNLOAD_PAUSED;
			}
			else
			{
				state = PinProgressState.NONE;
			}
		}

		return state;
	}

	/**
	 * Return the latest version of each collection that can be unpinned. Note that calling this
	 * method may be expensive.
     *
	 * @return A set of all FilteredCollections that can be unpinned.
	 */
	public Set<FilteredCollection> getCollectionsThatCanBeUnpinned()
	{
		return getCollectionVersionsThatCanBeUnpinned(null);
	}

	/**
	 * Return the collections with the specified entityId that can be unpinned. Return
	 * all collections if the given entityId is null. Note that calling this method may be expensive.
     *
	 * @param entityId The entityId for which to return all versions of the collection. If null, all
	 * collections will be returned.
	 * @return A set of all FilteredCollections that can be unpinned.
	 */
	public Set<FilteredCollection> getCollectionVersionsThatCanBeUnpinned(String entityId)
	{
		// Query all collections that have a pin state.
		Set<FilteredCollection> collections = new HashSet<>(
				_databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", entityId, true));

		DpsLog.d(PINNING, "Found %d database collections that can be unpinned. entityId=%s", collections.size(), entityId);

		// Add the collections that are actively being pinned.
		synchronized(this) {
			for (CollectionToPin c : _pendingCollectionsStack)
			{
				// add returns false when an equal entry is already in the set, so collections both
				// in the database and on the stack appear only once.
				if ((entityId == null || entityId.equals(c.collection.getEntityId())) && collections.add(c.collection))
				{
					// Only log if this entry was not already in the list.
					DpsLog.d(PINNING, "Added PinManager collection that can be unpinned. id=%s", c.collection.getId());
				}
			}
		}
		DpsLog.d(PINNING, "Found %d total collections that can be unpinned. entityId=%s", collections.size(), entityId);

		return collections;
	}

	/**
	 * A pending collection to pin, keeping references to the handlers attached to its pin
	 * Operation.
	 */
	static class CollectionToPin
	{
		/**
		 * The handlers are kept alongside the operation they were added to.
		 */
		private PinCollectionOperationList _operation = null;
		private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
		private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
		private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;
		public final CollectionElement collectionElement;
		public final FilteredCollection collection;
		final boolean isSilent;

		CollectionToPin(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent)
		{
			this.collectionElement = collectionElement;
			this.collection = collection;
			this.isSilent = isSilent;
		}

		/**
		 * All three handlers are added before the caller publishes or starts the operation.
		 */
		public synchronized void setOperation(PinCollectionOperationList operation,
		                                      Signal.Handler<Operation<OperationProgress>> removedHandler,
		                                      Signal.Handler<Operation<OperationProgress>> stateChangedHandler,
		                                      Signal.Handler<Operation<OperationProgress>> progressChangedHandler)
		{
			_operation = operation;
			_removedHandler = removedHandler;
			_operation.getRemovedSignal().add(_removedHandler);
			_stateChangedHandler = stateChangedHandler;
			_operation.getStateChangeSignal().add(_stateChangedHandler);
			_progressChangedHandler = progressChangedHandler;
			_operation.getProgressSignal().add(_progressChangedHandler);
		}

		public synchronized PinCollectionOperationList getOperation()
		{
			return _operation;
		}
	}
}
