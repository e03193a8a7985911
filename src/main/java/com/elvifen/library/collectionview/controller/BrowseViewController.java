/*
 * Builds and drives the browse view for one collection element. It keeps a FilteredCollection in
 * step with the element's versioned reference and turns that collection's card matrix into a
 * CardAdapter on the main thread. The constructor subscribes handlers to reference, sign-in,
 * fragment start/stop and device-flip signals, then updates the reference and swaps in its current
 * content. Blocking work runs on the executor: updating, checking for updates and pull-to-refresh.
 * That work hands view changes back through runOnUiThread. Atomic and volatile flags coordinate
 * these threads, and unloadController removes the same handler instances and releases the purge
 * blocker on the current collection.
 */
package com.elvifen.library.collectionview.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.BannerEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.browseview.BrowseViewLayoutManager;
import com.elvifen.library.browseview.CardAdapter;
import com.elvifen.library.browseview.view.BrowseView;
import com.elvifen.library.browseview.view.CardView;
import com.elvifen.library.browseview.view.UpdatePill;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.view.DpsSwipeRefreshView;
import com.elvifen.library.collectionview.view.EntityView;
import com.elvifen.library.collectionview.view.SplashScreenView;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.glide.DpsGlideUrl;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.exceptions.ModelObjectException;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.operation.update.EntityUpdateCheckOperation;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PerformanceLogger;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.CalledFromWrongThreadException;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.elvifen.library.debug.log.DpsLogCategory.ANALYTICS;
import static com.elvifen.library.debug.log.DpsLogCategory.BROWSE_VIEW;
import static com.elvifen.library.debug.log.DpsLogCategory.IMAGE_SIZE_OPTIMIZATION;
import static com.elvifen.library.debug.log.DpsLogCategory.NETWORK;
import static com.elvifen.library.debug.log.DpsLogCategory.OPERATIONS;
import static com.elvifen.library.debug.log.DpsLogCategory.PERFORMANCE;

/**
 * This class handles:
 * <ul>
 * <li>pulling content from the collection and updating the {@link EntityView} with that content</li>
 * <li>passing activity events to the {@link EntityView}</li>
 * <li>notifying owner of updates</li>
 * <li>placing the paywall</li>
 * <li>refreshing the view when content changes</li>
 * <li>notifying the owner (collection fragment) that we've set content</li>
 * </ul>
 */
public class BrowseViewController extends AbstractEntityViewController {

    /**
     * Collection currently shown. It is replaced only through swapCollection, which also moves the
     * purge blocker and pinning, and it is read from both background and UI threads. It can stay
     * null if the element has no content element.
     */
    private FilteredCollection _collection;
    private final EntityView _containerView;
    /**
     * Last matrix handed to an adapter. cardMatrixReady compares against it by identity, so
     * posting the ready runnable again for the same matrix does nothing. Non-null together with an
     * adapter means hasFinishedLoading is true.
     */
    private CardMatrix _cardMatrix = null;
    /**
     * Stays null until the first layout pass, or an empty matrix, creates it. After that it holds
     * the card views whose initial download is still pending. Null means "not measured yet", which
     * differs from an empty list meaning "all done".
     */
    private List<CardView> _pendingCardViewDownloads = null;
    /**
     * Records that a matrix became ready while content loading was prevented, so
     * setPreventContentLoading can replay the ready runnable once loading is allowed. Volatile so
     * the write on one thread is seen by another.
     */
    private volatile boolean _needsToSetMatrix = false;
    /**
     * The four cached insets let setMaxDimensions skip touching layout params when nothing
     * changed, for example on a flip that leaves the navigation bar where it was.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightPadding = 0;
    private int _leftPadding = 0;
    /**
     * True while the pull-to-refresh indicator is on screen. needsUpdatePill returns false during
     * that time so the pill and the spinner do not show together.
     */
    private boolean _refreshUIShown = false;
    /**
     * Starts true so the first run of _updateCollectionRunnable does real work. Requests set it,
     * and each run clears it with getAndSet. Several queued runs for one request therefore perform
     * only one update, and updateCollection sets it again when a retry is wanted.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    private final Runnable _updateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Inside the anonymous Runnable, this is the runnable itself, not the controller. The
            // lock therefore only stops two executor threads from running this same runnable at
            // once.
            synchronized (this) {
                // Clearing the flag before the update means that a request arriving during
                // updateCollection sets it again and is picked up by the next run.
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection(true);
                }
            }
        }
    };
    /**
     * Reacts only to the isSignedIn property turning true. After signing in, restricted content
     * may now be reachable, so an update is requested and queued on the executor. updateCollection
     * refuses to run on the main thread.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    for (PropertyChange<AuthenticationModel> change : data) {
                        if ("isSignedIn".equals(change.getPropertyName()) && (boolean) change.getNewValue()) {
                            // The user just signed in, try to refresh the collection
                            _needsCollectionUpdate.set(true);
                            _executor.execute(_updateCollectionRunnable);
                        }
                    }
                }
            };
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            // While loading is prevented the matrix is not applied. It is remembered instead, and
            // setPreventContentLoading runs this runnable again later.
            if (_preventContentLoading) {
                _needsToSetMatrix = true;
            } else {
                // With no collection this passes null, which cardMatrixReady ignores.
                cardMatrixReady(_collection != null ? _collection.getMatrix() : null);
            }
        }
    };

    /**
     * Set once a shell collection has been refreshed in updateCollection, so the auto-update check
     * later in that same call is skipped. getAndSet(false) consumes it, making it one-shot.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);
    /**
     * True while a check-for-update operation is in flight. _checkForCollectionUpdateRunnable will
     * not start another until it is cleared.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);
    /**
     * Claims _updateRunning and gives the flag back at once for a missing or shell collection.
     * Otherwise it hands the blocking wait to a second executor task, whose finally releases the
     * flag. The synchronized block again locks the runnable instance.
     */
    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection == null || _collection.isShell()) {
                        _updateRunning.set(false);
                        return;
                    }

                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waiting for completion keeps _updateRunning true until the check
                                // has finished, not merely until it has been started. Either
                                // exception is logged and the flag is still released.
                                Operation<?> collectionOperation =
                                        _collectionElement.getUnversionedReference().checkForUpdate();
                                collectionOperation.waitForCompletion();
                            } catch (InterruptedException e) {
                                DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                            } catch (OperationException e) {
                                DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                            } finally {
                                _updateRunning.set(false);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Runs on the executor when the user pulls to refresh, so its blocking wait never happens on
     * the main thread. It raises _updateRunning for the whole wait, and the periodic check stays
     * out of the way meanwhile.
     */
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (_collection != null && !_collection.isShell()) {
                _updateRunning.set(true);
                UnversionedReference<ContentElement> unversionedReference =
                        _collectionElement.getUnversionedReference();
                try {
                    // The two boolean arguments differ from the no-argument checkForUpdate used
                    // elsewhere in this controller. The wait lasts until the operation ends,
                    // whatever its outcome.
                    Operation<?> checkForUpdate = unversionedReference.checkForUpdate(false, true);
                    checkForUpdate.waitForCompletion();
                } catch (InterruptedException e) {
                    DpsLog.e(BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                    DpsLog.e(BROWSE_VIEW, e, "Failed to start update");
                } finally {
                    _updateRunning.set(false);
                }

                // If the check found something to apply, it is applied at once as though the pill
                // had been tapped. A pull-to-refresh therefore both checks for and loads a new
                // version.
                if (hasAppliableUpdate()) {
                    onUpdatePillTapped(_updatePill);
                }

                if (_swipeRefreshView != null) {
                    // The spinner is stopped on the UI thread. _refreshUIShown is reset here
                    // directly, so the following pill update can show the pill again if an update
                    // still applies.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _swipeRefreshView.setRefreshing(false);
                        }
                    });
                    _refreshUIShown = false;
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * A latestVersion change may make an update available, so the pill is refreshed unless the
     * collection is a shell. A currentVersion change while this view is not visible triggers a
     * background updateCollection(false), so an off-screen controller picks up the new version
     * without scheduling further updates.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
                    for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                        if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell()) {
                            updateUpdatePill();
                        } else if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
                            // Executor is required because updateCollection throws when called on
                            // the main thread.
                            _executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    updateCollection(false);
                                }
                            });
                        }
                    }
                }
            };

    /**
     * Blocks on the browse view's ready latch so open, view and search-result events are tracked
     * only after the view is ready. If interrupted, it logs and still tracks. It runs on the
     * executor because of that wait.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                DpsLog.e(ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
            }
            _collectionEvents.trackOpen(_collectionElement, _collectionContext);
            _collectionEvents.trackView(_collectionElement, _collectionContext);

            ISignalingPagedChunk leadingChunk = _browseView.getCollection().getLeadingChunk();
            // The result count reported is the total size of the browse view collection's leading
            // chunk.
            _searchEvents.trackSearchViewResults(_collectionElement, leadingChunk.totalSize());
        }
    };
    /**
     * Constructed with this controller, which it calls back through
     * onLayoutManagerLayoutChildrenFinished.
     */
    private final BrowseViewLayoutManager _layoutManager;
    /**
     * The three handlers are kept in fields so unloadController can remove exactly the instances
     * that were added.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler;
    private final Signal.Handler<Void> _fragmentStoppedHandler;
    private final Signal.Handler<Void> _deviceFlippedHandler;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final SearchEvents _searchEvents;
    private final ImageView _backgroundImage;
    private final BackgroundExecutor _executor;
    private final PurgeManager _purgeManager;
    private final AuthenticationModel _authenticationModel;
    private final PinManager _pinManager;
    private final ChromeCustomization _chromeCustomization;
    private final SettingsService _settingsService;
    private final BrowseView _browseView;
    private final CollectionElement _collectionElement;
    private final DpsSwipeRefreshView _swipeRefreshView;
    /**
     * Zero means this element is the focused one. The fragment handlers and
     * setDistanceFromFocusCollectionElement compare against zero to decide focus and unfocus.
     */
    private int _distanceFromFocusElement;

    public BrowseViewController(CollectionContext collectionContext, CollectionElement collectionElement,
            int distanceFromFocusElement, int viewableElementIndex, boolean preventNewDownloads, ThreadUtils threadUtils,
            BackgroundExecutor executor, SettingsService settingsService, DeviceUtils deviceUtils,
            ViewFactory viewFactory, NetworkUtils networkUtils, CollectionEvents collectionEvents,
            ArticleEvents articleEvents, BannerEvents bannerEvents, SignalFactory signalFactory,
            PurgeManager purgeManager, AuthenticationModel authenticationModel, SearchEvents searchEvents,
            PinManager pinManager, ChromeCustomization chromeCustomization) {
        // The superclass receives null in the third position. The subclass fields below are
        // assigned only after it returns.
        super(collectionContext, collectionElement, null, distanceFromFocusElement, viewableElementIndex,
                preventNewDownloads, viewFactory, executor, threadUtils, deviceUtils, signalFactory);

        // Injection from the application graph runs before the constructor copies its own
        // arguments into fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _searchEvents = searchEvents;
        _executor = executor;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;
        _pinManager = pinManager;
        _chromeCustomization = chromeCustomization;

        _collectionElement = collectionElement;
        // Both handlers are added before the reference is updated and the collection swapped in
        // further down.
        _collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        _distanceFromFocusElement = distanceFromFocusElement;

        _containerView = viewFactory.createBrowseView(collectionContext.getActivity());
        _browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);
        // Pull-to-refresh exists only when the browse view sits directly inside a
        // DpsSwipeRefreshView. Otherwise the field is null, and most uses below check for that.
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
            // The shown and hidden callbacks toggle _refreshUIShown and re-evaluate the pill so it
            // hides under the spinner. onRefresh queues the force-update runnable, which blocks.
            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });
            ChromeStyleDescriptor styleDescriptor =
                    _chromeCustomization.getStyleDescriptorFor(ChromeViewType.UPDATE_PILL_STYLE);
            // Spinner colours come from the update-pill chrome style. The colour scheme is set
            // only when both primary and secondary are present, and the background colour is
            // applied on its own.
            if (styleDescriptor != null) {
                if (styleDescriptor.primaryColor != null && styleDescriptor.secondaryColor != null) {
                    _swipeRefreshView.setColorSchemeColors(styleDescriptor.primaryColor, styleDescriptor.secondaryColor);
                }
                if (styleDescriptor.backgroundColor != null) {
                    _swipeRefreshView.setProgressBackgroundColorSchemeColor(styleDescriptor.backgroundColor);
                }
            }
        } else {
            _swipeRefreshView = null;
        }
        _backgroundImage = (ImageView) _containerView.findViewById(R.id.browse_view_background);

        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils, _collectionEvents,
                _articleEvents, _bannerEvents, this, _chromeCustomization);
        _browseView.setLayoutManager(_layoutManager);

        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Fragment start focuses this controller only when it is the focused element. The
                // stopped handler below unfocuses under the same condition.
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
        _fragmentStoppedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);

        _deviceFlippedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // After a flip, margins and padding are recomputed for the current viewable index,
                // with null handed to the superclass as the dimensions.
                setMaxDimensions(null, getViewableElementIndex());
            }
        };
        _collectionContext.getActivity().getDeviceFlippedSignal().add(_deviceFlippedHandler);

        // If we are the top level collection, listen for Tlc and Publication model changes in case we need to show
        // the update icon on a current collection shell
        if (_collectionContext.isTopLevelElement()) {
            // Registered only for the top-level element. unloadController removes both under the
            // same condition.
            _collectionContext.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal()
                    .add(_tlcCanUpdateChangeHandler);
        }

        // update the reference and swap in the collection
        _collectionElement.getUnversionedReference().update(false);
        // The content element is cast to FilteredCollection. Passing true makes the swap queue an
        // updateCollection afterwards.
        ContentElement content = _collectionElement.getContentElement();
        swapCollection((FilteredCollection) content, true);

        // The focused element (distance 0) focuses immediately, which also queues analytics. Every
        // other element starts unfocused.
        if (_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Replace the collection/matrix that this {@link BrowseViewController} is responsible for with new version of the
     * collection.
     *
     * @param newCollection the potential new collection
     * @param triggerUpdate when true, schedule a collection update after swapping
     * @return true if the new collection was used. false if it is the same as the current collection.
     */
    private boolean swapCollection(FilteredCollection newCollection, boolean triggerUpdate) {
        // Example: the constructor's first call goes from null to content X. It registers a
        // blocker on X, does no pinning or unregistering, posts the UI and render tasks, queues an
        // update and returns true. Calling again with X only logs and returns false.
        boolean didSwap = false;
        // Identity comparison: the same instance (including null to null) is treated as no change,
        // and no update is queued.
        if (newCollection == _collection) {
            DpsLog.v(BROWSE_VIEW, "Not swapping collections. Collections are the same. %s",
                    newCollection != null ? newCollection.getId() : null);
        } else {
            if (newCollection != null) {
                // The new collection is blocked from purging before the old one is released, so
                // for a moment both are protected and neither is left unguarded.
                _purgeManager.registerPurgeBlocker(newCollection, this, false);
            }

            // if we reach this point, then we're using a collection that is different than what we currently have
            final boolean hadCollection = _collection != null;

            // Pinning is carried over only when there is both an old and a new collection.
            if (hadCollection && newCollection != null) {
                // Carry pinning over to the new collection if necessary
                _pinManager.pinUpdatedCollectionIfNecessary(_collectionElement, _collection, newCollection);
            }

            if (hadCollection) {
                // if we had a collection then stop purge prevention
                _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
            }

            DpsLog.d(BROWSE_VIEW, "BrowseView(%x) swapCollection \"%s\" for collection \"%s\"",
                    _browseView.hashCode(), _collection == null ? null : _collection.getName(),
                    newCollection != null ? newCollection.getName() : null);
            // Assigned before the tasks below are posted. Those tasks read _collection when they
            // run, so a later swap changes what they see, and the UI task returns early if it has
            // become null.
            _collection = newCollection;
            // Pull-to-refresh scrolling is disabled for search collections.
            if (_swipeRefreshView != null && _collection != null) {
                _swipeRefreshView.setScrollEnabled(!_collection.isSearch());
            }

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_collection == null) {
                        return;
                    }
                    // A collection that is not yet distilled for this activity gets the splash
                    // screen before its content element is set.
                    if (!_collection.isDistilled(_collectionContext.getActivity())) {
                        // Show the splash screen while the collection isn't distilled
                        showSplashScreen(false);
                    }

                    setContentElement(_collection);
                }
            });

            // On the executor because it blocks on the ready latch. After rendering it refreshes
            // the pill, then hides the splash on the UI thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _browseView.getReadyLatch().await();
                    } catch (InterruptedException e) {
                        DpsLog.e(BROWSE_VIEW, "Interrupted while waiting for readyLatch");
                    }

                    DpsLog.i(PERFORMANCE, "BrowseView loaded for: %s", _collection == null ? null : DpsLog.getName(_collection));
                    // The performance timestamp is only recorded in performance builds. It
                    // includes the collection name and entity id.
                    if (MainApplication.isPerformance()) {
                        PerformanceLogger.timeStamp("BROWSEVIEW_RENDER",
                                "BrowseView rendered " + DpsLog.getName(_collection) + PerformanceLogger.ENTITY_ID
                                        + _collection.getEntityId());
                    }

                    updateUpdatePill();

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        }
                    });
                }
            });

            // The update is queued on the superclass's background executor. The shared flag makes
            // it coalesce with any other pending request.
            if (triggerUpdate) {
                _needsCollectionUpdate.set(true);
                _backgroundExecutor.execute(_updateCollectionRunnable);
            }

            didSwap = true;
        }
        return didSwap;
    }

    @Override
    protected boolean needsUpdatePill() {
        // Example: an update can be applied but the user is pulling to refresh, so this returns
        // false and the spinner shows alone.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // An update counts as applicable if the superclass finds one or the element itself reports
        // it can update.
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill updatePill) {
        // If the update pill was clicked we should try to update the collection
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);
        super.onUpdatePillTapped(updatePill);
        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState toState) {
        // no-op
    }

    @Override
    boolean hasFinishedDownloading() {
        // False while the list is still null, that is before the first layout pass. Example: three
        // initial cards with two finished leaves one entry, so the result is false until the last
        // one reports.
        return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        return _cardMatrix != null && _browseView.getAdapter() != null;
    }

    @Override
    void setPreventContentLoading(boolean value) {
        // The previous value is read before the superclass changes it. The matrix is replayed only
        // on a transition from prevented to allowed while one is pending. Replay runs on the
        // calling thread, and cardMatrixReady throws off the main thread, so a caller lifting
        // prevention must be on the main thread.
        boolean prevPreventNewDownloads = _preventContentLoading;
        super.setPreventContentLoading(value);
        if (_needsToSetMatrix && prevPreventNewDownloads && !value) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    /**
     * Deal with the new card matrix coming in. Must be called on the main thread.
     */
    private void cardMatrixReady(CardMatrix cardMatrix) {
        // Adapter and view setup must happen on the main thread, so any other thread fails fast.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }

        // Null, or the same matrix already applied, is ignored. This makes repeated posts of the
        // ready runnable harmless.
        if (cardMatrix == null || cardMatrix == _cardMatrix) {
            return;
        }

        if (_isDestroyed) {
            return; // No point updating a view that's already gone.
        }
        // Stored before the adapter is built, so hasFinishedLoading turns true as soon as the
        // adapter is set.
        _cardMatrix = cardMatrix;

        // create an adapter that will generate views as necessary
        DpsLog.v(BROWSE_VIEW, "CardMatrix is ready. Setting up BrowseView(%x) for %s %s", _browseView.hashCode(),
                _collection.getClass().getSimpleName(), _collection.getEntityId());
        CardAdapter adapter = new CardAdapter(_cardMatrix, _collectionContext, _collectionElement, _collection,
                _threadUtils, _viewFactory);
        _browseView.setAdapter(adapter);
        // An empty matrix produces no cards to lay out. The pending list is created empty and
        // finishing is reported at once. Because the list is then non-null, later layout passes
        // skip building it.
        if (_cardMatrix.getCount() == 0) {
            _pendingCardViewDownloads = new ArrayList<>();
            checkIfDoneDownloadingInitialCardViews();
        }

        // configure UI
        Layout layout = _collection.getLayout();
        _containerView.setBackgroundColor(layout.getBackgroundColor());

        // A background image is loaded only when the layout asks for one and the collection has a
        // background href. URL building runs on the executor, and Glide is started back on the UI
        // thread.
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The down-sampled URL is sized from the current max dimensions and the
                        // device's image size percent.
                        final String downSampledUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(),
                                _collection.getDynamicBackgroundHref()
                                        .getHrefForSize(_maxDimension.width, _maxDimension.height,
                                                _deviceUtils.getImageSizePercent()));
                        DpsLog.d(IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s", _maxDimension.width,
                                _maxDimension.height, downSampledUrl);
                        String fullResImageUrl = _collection.getDynamicBackgroundHref().getDefaultHref();
                        fullResImageUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(), fullResImageUrl);
                        // If the full-resolution URL equals the down-sampled one, null is passed
                        // as the original, so Glide is given just one distinct URL.
                        if (fullResImageUrl.equals(downSampledUrl)) {
                            fullResImageUrl = null;
                        }
                        final String originalUrl = fullResImageUrl;
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _backgroundImage.setVisibility(View.VISIBLE);

                                Activity activity = _collectionContext.getActivity();

                                // the Activity may be destroyed before Glide goes to load the image
                                if (!activity.isDestroyed()) {
                                    Glide.with(activity)
                                            .load(new DpsGlideUrl(_collection, null, downSampledUrl, originalUrl))
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_backgroundImage);
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(BROWSE_VIEW, e, "Failed to load background url");
                    }
                }
            });
        }

        // Reported once the adapter and background colour are set. The background image may still
        // be loading.
        onFinishedLoading();
    }

    /**
     * Updates content element from the model. Should be called from BACKGROUND thread.
     */
    private void updateCollection(boolean triggerUpdate) {
        // Throws on the main thread because the operation waits below block.
        if (_threadUtils.isMainThread()) {
            // This is a blocking method.
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
        }

        if (_collection != null) {
            // A shell must be fetched first. If the reference's auto-update rules ask for it, a
            // check for update is used. Otherwise the collection is simply refreshed.
            if (_collection.isShell()) {
                // This collection is a shell, we need to get the collection from the server
                Operation<?> collectionOperation;
                UnversionedReference<ContentElement> unversionedReference =
                        _collectionElement.getUnversionedReference();
                if (unversionedReference.shouldForceAutoUpdate() || unversionedReference.shouldTryAutoUpdate()) {
                    DpsLog.v(BROWSE_VIEW,
                            "Checking for a collection update. force=%b, try=%b, %s",
                            unversionedReference.shouldForceAutoUpdate(),
                            unversionedReference.shouldTryAutoUpdate(),
                            _collection.getId());
                    collectionOperation = unversionedReference.checkForUpdate();
                } else {
                    DpsLog.v(BROWSE_VIEW, "Collection is a shell. Refreshing collection. %s", _collection.getId());
                    collectionOperation = _collection.refresh();
                }
                try {
                    final Operation<?> operation = collectionOperation;
                    // The splash screen is given the operation, on the UI thread, so it can
                    // reflect its progress.
                    _threadUtils.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       getSplashScreenView().setOperation(operation, null);
                                                   }
                                               }
                    );
                    collectionOperation.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(OPERATIONS, e, "Collection refresh was interrupted");
                }

                // Any state other than COMPLETED stops here without swapping. Example: a network
                // failure sets the retry flag to true, but a ModelObjectException sets it to
                // false, so that failure is not retried.
                if (!collectionOperation.getState().equals(OperationState.COMPLETED)) {
                    // Don't retry if the operation failed with a ModelObjectException.
                    _needsCollectionUpdate.set(!(collectionOperation.getThrowable() instanceof ModelObjectException));
                    return;
                }
                _justRefreshedCollection.set(true);
            }

            // If new content was swapped in, this pass stops. The swap schedules its own UI tasks,
            // and with triggerUpdate true it queues another update run that will set up the
            // matrix.
            if (swapCollection((FilteredCollection) _collectionElement.getContentElement(), triggerUpdate)) {
                return;
            }

            updateUpdatePill();
            // Consumes the just-refreshed flag, so a shell fetched moments ago is not checked
            // again. The auto-update check runs when trying is allowed and the device is online,
            // or when forced, regardless of network.
            if (!_justRefreshedCollection.getAndSet(false)) {
                if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() &&
                         _networkUtils.isOnline()) ||
                        _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                    try {
                        final EntityUpdateCheckOperation<?> collectionUpdate =
                                _collectionElement.getUnversionedReference().checkForUpdate();
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getSplashScreenView().setOperation(collectionUpdate, null);
                            }
                        });
                        collectionUpdate.waitForCompletion();
                        // A failed check under forced auto-update requests a retry and returns
                        // before any content or paywall is shown. A failed check that is not
                        // forced falls through and shows what is there.
                        if (!collectionUpdate.getState().equals(OperationState.COMPLETED)) {
                            if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                _needsCollectionUpdate.set(true);
                                return;
                            }
                        } else {
                            // Try to swap if we got a new version, this will refetch the collection from the model
                            swapCollection((FilteredCollection) _collectionElement.getContentElement(), false);
                        }
                    } catch (Exception e) {
                        // this collection may be restricted or network access may simply be unavailable
                        DpsLog.w(NETWORK, e, "Problem checking for updates to Collection");
                    }
                } else if (triggerUpdate && !_justRefreshedCollection.getAndSet(false)) {
                    _collectionElement.getUnversionedReference().checkForUpdate();
                }
            }

            // A collection that is not visible gets the paywall. Otherwise the matrix is applied
            // on the UI thread, through a runnable that honours the content-loading prevention
            // flag.
            if (!_collection.isVisible()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This collection is restricted and we should show the paywall
                        showPaywall();
                    }
                });
            } else {
                // Everything is great, set up the UI elements
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        } else {
            // Just try to update again
            _needsCollectionUpdate.set(true);
        }
    }

    /**
     * Handles potential changes in padding/margins, e.g. when the device rotates.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        // Example: with HUD visibility STATUS_BAR_ONLY on a search collection, the first condition
        // holds through the search clause and the status bar is not added. Top margin is therefore
        // just the action bar height, and the navigation bar inset follows from the search clause.
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        CollectionActivity activity = _collectionContext.getActivity();
        ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();

        int topMargin = 0;
        int bottomMargin = 0;
        int rightPadding = 0;
        int leftPadding = 0;

        // The top inset is applied for DEFAULT visibility, or for search collections unless the
        // HUD is ALWAYS_ON.
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT ||
                (hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_ON &&
                        _collection.isSearch())) {
            // set margins to fit below the action bar and status bar
            topMargin = _deviceUtils.getActionBarHeight(activity);
            if (hudVisibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                topMargin += _deviceUtils.getStatusBarHeight();
            }
        }

        // The soft navigation bar is avoided for DEFAULT visibility or any search collection. A
        // bottom bar becomes a bottom margin, and a side bar becomes left or right padding.
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch()) {

            switch (_deviceUtils.getSoftNavigationBarPosition(activity)) {
                case BOTTOM:
                    bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
                    break;
                case RIGHT:
                    rightPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                case LEFT:
                    leftPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                default:
                    break;
            }
        }


        // Layout is touched only when at least one of the four values differs from the cached
        // ones.
        if (topMargin != _topMargin ||
                bottomMargin != _bottomMargin ||
                rightPadding != _rightPadding ||
                leftPadding != _leftPadding) {

            // The casts assume the browse view's parent is a SwipeRefreshLayout whose layout
            // params are FrameLayout params.
            SwipeRefreshLayout dpsSwipeRefreshView = (SwipeRefreshLayout) _browseView.getParent();
            FrameLayout.LayoutParams browseViewParams =
                    (FrameLayout.LayoutParams) dpsSwipeRefreshView.getLayoutParams();

            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightPadding = rightPadding;
            _leftPadding = leftPadding;

            browseViewParams.topMargin = topMargin;
            browseViewParams.bottomMargin = bottomMargin;

            // Top and bottom padding are always set to zero. Vertical insets go through the
            // margins, and horizontal ones through padding.
            dpsSwipeRefreshView.setPadding(
                    leftPadding,
                    0,
                    rightPadding,
                    0);
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
        // The superclass runs first. The old distance in the field is then compared with the new
        // one: arriving at 0 while this controller's activity is current refocuses laterally and
        // later queues a check, and leaving 0 unfocuses.
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);

        boolean shouldCheckForUpdate = false;
        if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() &&
                _distanceFromFocusElement != distanceFromFocusElement && distanceFromFocusElement == 0) {
            shouldCheckForUpdate = true;
            onFocusFromLateralStackNavigation();
        } else if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() &&
                _distanceFromFocusElement != distanceFromFocusElement &&
                _distanceFromFocusElement == 0) {
            onUnfocus();
        }
        // The field is updated only after both comparisons, which need the old value.
        _distanceFromFocusElement = distanceFromFocusElement;

        if (shouldCheckForUpdate) {
            _executor.execute(_checkForCollectionUpdateRunnable);
        }

        // Any update that is still pending, for example after a failure or a null collection, is
        // retried on every distance change.
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    @Override
    public void unloadController() {
        // Each handler added in the constructor is removed by the same instance, under the same
        // top-level condition. The purge blocker on the current collection is also released.
        super.unloadController();

        // remove signal handlers
        _collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);

        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getActivity().getDeviceFlippedSignal().remove(_deviceFlippedHandler);

        if (_collectionContext.isTopLevelElement()) {
            // remove listeners for Tlc/Publication collection updates
            _collectionContext.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement()
                    .getUnversionedReference()
                    .getChangedSignal()
                    .remove(_tlcCanUpdateChangeHandler);
        }

        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }

        if (_browseView != null) {
            _browseView.unload();
        }
    }

    /**
     * Focus on startup because it is the bottom activity in the collection stack
     */
    private void onFocusFromBottomActivity() {
        // When starting up on the bottom activity, onFocusFromTopActivity is not called.
        onFocus();
    }

    /**
     * Focus because is the top activity in the collection stack.  Perform any on focus actions required.
     */
    private void onFocusFromTopActivity() {
        // If we were unfocused while a new deeper collection (or publication) was assigned to this element in the
        // model then we will not have updated our collection references because we were not in focus.
        // Now that we are coming back into focus we need to incorporate all the changes into the ui.
        swapCollectionIfReferenceIsOutdated();
        // The outdated-reference swap runs before onFocus, so the layout manager and analytics act
        // on the newest collection. Afterwards a background check for a newer version is queued.
        onFocus();
        // check to see if the Collection can be updated
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Focus because of lateral stack navigation. Perform any on focus actions required.
     */
    private void onFocusFromLateralStackNavigation() {
        // If we were unfocused while a new deeper collection (or publication) was assigned to this element in the
        // model then we will not have updated our collection references because we were not in focus.
        // Now that we are coming back into focus we need to incorporate all the changes into the ui.
        swapCollectionIfReferenceIsOutdated();
        // Same order as the top-activity path: swap if outdated, focus, then queue the update
        // check.
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Focus has changed to this card view because it is next in the lateral stack, or it is the the bottom activity
     * being brought into focus.  Perform any on focus actions required.
     */
    private void onFocus() {
        // The browse view and its layout manager are told about focus. Analytics go to the
        // executor because that runnable blocks on the ready latch, so open and view are tracked
        // on each focus.
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();
        _executor.execute(_trackAnalyticsRunnable);
    }

    /**
     * Our card view is no longer the one in focus due to lateral stack navigation or window placement.
     */
    private void onUnfocus() {
        // Mirrors onFocus for the view and layout manager. No analytics are sent.
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * If the reference's current collection differs from ours, swap it in and set up the card matrix again.
     */
    private void swapCollectionIfReferenceIsOutdated() {
        // Compares the reference's current collection with the one shown and swaps without queuing
        // an update.
        FilteredCollection maybeNewCollection = (FilteredCollection) _collectionElement.getUnversionedReference()
                .getCurrent();
        if (maybeNewCollection != _collection && swapCollection(maybeNewCollection, false)) {
            // The matrix is set up again only when the swap really replaced the collection.
            _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
        }
    }

    /**
     * Callback from {@link BrowseViewLayoutManager} indicating that layout children has finished.
     * This is an event we use to consider ourselves "finished downloading" all the initial CardViews.
     */
    public void onLayoutManagerLayoutChildrenFinished() {
        // Reads layout children and builds the pending list, so only the main thread may call it.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
        }

        // Only the first layout pass builds the pending list. Later passes just dispatch the
        // finished-layout signal.
        if (_pendingCardViewDownloads == null) {
            int childCount = _layoutManager.getChildCount();
            _pendingCardViewDownloads = new ArrayList<>();
            for (int ii = 0; ii < childCount; ii++) {
                View childAt = _layoutManager.getChildAt(ii);
                if (childAt instanceof CardView) {
                    _pendingCardViewDownloads.add((CardView) childAt);
                }
            }
            // Iterates over a copy because entries are removed from the list inside the loop.
            for (final CardView cardView : new ArrayList<>(_pendingCardViewDownloads)) {
                // The download callback may arrive on any thread, so it locks the controller,
                // matching the synchronized check method.
                cardView.setCardViewListener(new CardView.CardViewListener() {
                    @Override
                    public void onDownloadDone() {
                        // checkIfDoneDownloadingInitialCardViews can be called from any thread
                        synchronized (BrowseViewController.this) {
                            _pendingCardViewDownloads.remove(cardView);
                            checkIfDoneDownloadingInitialCardViews();
                        }
                    }
                });
                // Cards that are already done are removed now rather than waiting for their
                // listener.
                if (cardView.isDownloadDone()) {
                    synchronized (this) {
                        _pendingCardViewDownloads.remove(cardView);
                    }
                }
            }
            // Example: four cards all already done leave the list empty, so finishing is reported
            // at once. If one is still downloading, its callback reports later.
            checkIfDoneDownloadingInitialCardViews();
        }

        // The signal is dispatched on every layout pass, not only the first.
        _finishedLayoutSignal.dispatch(this);
    }

    /**
     * Synchronized on the controller, like the callbacks, so removals and the emptiness check do
     * not interleave.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty()) {
            onFinishedDownloading();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The layout manager's state is stored under its own key. A new bundle is created if the
        // superclass returned none.
        Bundle bundle = super.onSaveInstanceState();
        if (_layoutManager != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            Parcelable parcelable = _layoutManager.saveInstanceState();
            bundle.putParcelable("browse_view_layout_state", parcelable);
        }
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onSaveInstanceState(%x)", this.hashCode(),
                bundle.hashCode());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onRestoreInstanceState(%x)", this.hashCode(),
                bundle == null ? 0 : bundle.hashCode());
        // Restores only when both a layout manager and a bundle are present. A null bundle is
        // logged with hash 0.
        if (_layoutManager != null && bundle != null) {
            Parcelable parcelable = bundle.getParcelable("browse_view_layout_state");
            _layoutManager.restoreInstanceState(parcelable);
        }
    }

}
