package com.elvifen.library.collectionview.controller;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.view.CollectionView;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.operation.download.ApplicationDownloadManager;
import com.elvifen.library.placeholder.peekaboo.PeekabooManager;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;
import com.elvifen.library.webview.DpsCordovaWebViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Puts up one collection in a CollectionView. It resolves the LoadAt to the collection's element
 * (in the background, since that reads the database), builds the CollectionContext, and keeps an
 * entity controller (browse page or article) for the element in focus and the two on each side
 * of it. Their views lie side by side one page wide; the view scrolls to the focus, follows the
 * scroll position manager, and pages on horizontal swipes when the collection allows horizontal
 * navigation. Each change of focus runs a lifecycle pass: IN_VIEW for the focus, NEAR and FAR for
 * the neighbours, and the controllers that fall out of the window are unloaded.
 */
public class CollectionViewController {

    /** How many entities on each side of the focus keep a controller. */
    private static final int WINDOW_REACH = 2;
    private static final long PAGE_ANIMATION_DURATION = 250L;

    /** Assigned by the injection adapter, so not private. */
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject PeekabooManager _peekabooManager;
    @Inject NetworkUtils _networkUtils;
    @Inject EntitlementService _entitlementService;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ApplicationDownloadManager _applicationDownloadManager;
    @Inject AuthenticationModel _authenticationModel;
    @Inject DpsCordovaWebViewFactory _webViewFactory;
    @Inject PinManager _pinManager;
    @Inject OperationManager _operationManager;
    @Inject OperationFactory _operationFactory;

    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    private final CollectionView _view;
    private final LoadAt _loadAt;

    private CollectionContext _collectionContext = null;
    /** The controllers of the window, by the element they show. */
    private final Map<CollectionElement, AbstractEntityViewController> _controllers = new HashMap<>();
    private List<CollectionElement> _viewableElements = new ArrayList<>();
    private int _focusIndex = 0;
    private Dimension _pageSize = null;
    private Bundle _savedState = null;
    private boolean _isDestroyed = false;
    private final AtomicBoolean _isLoadingMore = new AtomicBoolean(false);

    public CollectionViewController(CollectionActivity activity,
                                    HudViewController hudViewController,
                                    CollectionFragment fragment,
                                    CollectionView view,
                                    LoadAt loadAt) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _view = view;
        _loadAt = loadAt;

        _view.setOnGestureListener(_pagingListener);
        _view.addOnLayoutChangeListener(_layoutChangeListener);
        _memoryManager.getInvalidateReservedMemorySignal().add(_memoryHandler);
        _memoryManager.getOutOfMemorySignal().add(_memoryHandler);

        _executor.execute(_loadRunnable);
    }

    /** Resolves the LoadAt off the UI thread, then builds the collection on it. */
    private final Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            UnversionedReference<Publication> publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
            if (publication == null) {
                publication = MainApplication.getPublication();
            }
            if (_loadAt.getType() == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
                ensureTopLevelContent(publication);
            }
            CollectionElement loaded = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
            // the collection's elements must be there before its scroll position can be set up
            if (loaded != null && loaded.getContentElement() instanceof Collection) {
                ensureElements((Collection) loaded.getContentElement());
            }
            // A link's target (a child before its parent): the collection opens at it, loaded
            // around it; one the collection does not hold is fetched on its own.
            LoadAt.Target target = _loadAt.getChildTarget() != null ? _loadAt.getChildTarget() : _loadAt.getParentTarget();
            CollectionElement targetElement = target == null || loaded == null ? null : openAt(loaded, _loadAt.getType(), target);
            if (target != null && loaded != null && targetElement == null) {
                CollectionElement single = _collectionViewUtils.getCollectionElementFromLoadAt(
                        new LoadAt(LoadAt.Type.LOAD_VIA_GET_ENTITY, -1, null, target, null));
                targetElement = single == null ? null : openAt(single, LoadAt.Type.LOAD_VIA_GET_ENTITY, target);
                if (targetElement != null) {
                    loaded = single;
                }
            }
            // A collection target needs its elements too (one known only from a card is a shell),
            // and opens to its content view as a link to a collection beside it does
            // (NavigationController): at its first element.
            if (target instanceof LoadAt.CollectionTarget && targetElement != null && targetElement.getContentElement() instanceof Collection) {
                Collection targetCollection = (Collection) targetElement.getContentElement();
                ensureElements(targetCollection);
                Collection.OpenTo openTo = ((LoadAt.CollectionTarget) target).openTo;
                if ((openTo != null ? openTo : targetCollection.getOpenTo()) == Collection.OpenTo.CONTENT_VIEW) {
                    ISignalingPagedChunk chunk = targetCollection.getLeadingChunk();
                    if (chunk != null && !chunk.isEmpty()) {
                        targetElement.setScrollPosition(new CollectionScrollPosition(chunk.getViewableElement(0).getContentElement().getName()),
                                new NavigationController.ScrollDescriptor(this, false), false);
                        loaded = targetElement;
                    }
                }
            }
            // A link's target that is found nowhere leaves nothing to show: the screen the link was
            // on comes back (onCollectionElementLoaded). A search result's element is set at its
            // target already (CollectionViewUtils).
            final CollectionElement element = target != null && targetElement == null
                    && _loadAt.getType() != LoadAt.Type.LOAD_VIA_SEARCH_RESULT ? null : loaded;
            // the scroll position then keeps the link's target
            final boolean openedAtTarget = targetElement != null;
            CollectionElement drawerElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);
            if (drawerElement == null && publication != null && publication.getCurrent() != null) {
                drawerElement = publication.getCurrent().getTopLevelContent();
            }

            final UnversionedReference<Publication> publicationReference = publication;
            final CollectionElement drawerCollectionElement = drawerElement != null ? drawerElement : element;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onCollectionElementLoaded(element, publicationReference, drawerCollectionElement, openedAtTarget);
                }
            });
        }
    };

    /**
     * A publication not yet fetched (a shell, e.g. on first launch) has no top-level content: it is
     * refreshed from the server first, waiting on this background thread. So is a shell collection.
     */
    private void ensureTopLevelContent(UnversionedReference<Publication> publication) {
        Publication current = publication == null ? null : publication.getCurrent();
        if (current != null && (Boolean.TRUE.equals(current.isShell()) || current.getTopLevelContent() == null)) {
            refreshAndWait(current);
        }
    }

    /** Loads the element's collection around the target and sets it to open there; the target's element, or null if it cannot. */
    private CollectionElement openAt(CollectionElement element, LoadAt.Type type, LoadAt.Target target) {
        try {
            ISignalingPagedChunk chunk = ((Collection) element.getContentElement()).getChunks().loadAt(new LoadAtTarget(type, target));
            for (CollectionElement found : chunk == null ? new ArrayList<CollectionElement>() : chunk.getViewableElements()) {
                if (target.name.equals(found.getContentElement().getName())) {
                    element.setScrollPosition(new CollectionScrollPosition(target.name), new NavigationController.ScrollDescriptor(this, false), false);
                    return found;
                }
            }
        } catch (Throwable t) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, t, "Could not load %s at %s", element.getContentElement().getName(), target);
        }
        return null;
    }

    /** A shell collection, or one without its first elements, is refreshed first, waiting on this background thread. */
    private void ensureElements(Collection collection) {
        if (Boolean.TRUE.equals(collection.isShell()) || collection.getLeadingChunk() == null) {
            refreshAndWait(collection);
        }
    }

    private void refreshAndWait(Entity entity) {
        try {
            entity.refresh().waitForCompletion();
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Could not load %s", entity.getEntityId());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void onCollectionElementLoaded(CollectionElement element,
                                           UnversionedReference<Publication> publication,
                                           CollectionElement drawerElement,
                                           boolean openedAtTarget) {
        if (_isDestroyed) {
            return;
        }
        if (element == null || !(element.getContentElement() instanceof Collection)) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "No collection to show for %s", _loadAt);
            // This fragment was pushed over another (a link's, a card's): Back's pop gives that one the screen again.
            if (_fragment.isResumed() && _activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                _activity.onBackPressed();
            }
            return;
        }

        _collectionContext = _controllerFactory.createCollectionContext(_activity, _hudViewController, element,
                publication, drawerElement, _fragment, _applicationDownloadManager,
                _loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT || openedAtTarget);
        if (_pageSize != null) {
            _collectionContext.setTargetDimension(_pageSize);
        }
        // A link's article target opens at the link's fragment (a tile, a percentage, an anchor),
        // as a link within the collection does.
        CollectionElement focus = _collectionContext.getScrollPositionManager().getScrollPosition().getFocusElement();
        if (_loadAt.getChildTarget() instanceof LoadAt.ArticleTarget && focus != null
                && _loadAt.getChildTarget().name.equals(focus.getContentElement().getName())) {
            _collectionContext.getNavigationController().handleFragment(focus, ((LoadAt.ArticleTarget) _loadAt.getChildTarget()).fragment, false);
        }
        _fragment.setCollectionContext(_collectionContext);
        if (_activity.getFocusCollectionFragment() == _fragment) {
            _activity.setCollectionContext(_collectionContext);
        }

        _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_positionChangedHandler);
        updateWindow(false);
    }

    /**
     * Brings the controllers in line with the scroll position: unloads those out of reach, makes
     * the missing ones, tells each its distance from the focus, then runs a lifecycle pass.
     */
    private void updateWindow(boolean animate) {
        CollectionScrollPosition position = _collectionContext.getScrollPositionManager().getScrollPosition();
        _viewableElements = new ArrayList<>(position.getViewableElements());
        _focusIndex = Math.max(0, Math.min(position.getFocusIndex(), _viewableElements.size() - 1));

        for (CollectionElement element : new ArrayList<>(_controllers.keySet())) {
            int index = _viewableElements.indexOf(element);
            if (index < 0 || Math.abs(index - _focusIndex) > WINDOW_REACH) {
                unload(element);
            }
        }

        for (int index = Math.max(0, _focusIndex - WINDOW_REACH);
             index <= Math.min(_viewableElements.size() - 1, _focusIndex + WINDOW_REACH); index++) {
            CollectionElement element = _viewableElements.get(index);
            AbstractEntityViewController controller = _controllers.get(element);
            int distance = index - _focusIndex;
            if (controller == null) {
                controller = _controllerFactory.createEntityViewController(_collectionContext, element,
                        distance, index, distance == 0, false);
                _controllers.put(element, controller);
                _view.addEntityView(controller.getView());
                if (_savedState != null) {
                    controller.onRestoreInstanceState(_savedState.getBundle(stateKey(element)));
                }
            }
            if (_pageSize != null) {
                controller.setMaxDimensions(_pageSize, index);
            }
            controller.setDistanceFromFocusCollectionElement(distance, distance == 0);
        }

        updateLifecycle();
        scrollToFocus(animate);
        loadMoreElementsIfNecessary(position);
    }

    /**
     * Near the end of what is loaded of the collection, its next page of elements is fetched in
     * the background; the scroll position manager reports the new elements.
     */
    private void loadMoreElementsIfNecessary(CollectionScrollPosition position) {
        final ISignalingPagedChunk chunk = position.getChunk();
        if (chunk != null && !chunk.isComplete() && _focusIndex + WINDOW_REACH >= _viewableElements.size() - 1
                && _isLoadingMore.compareAndSet(false, true)) {
            final Collection collection = _collectionContext.getCollection();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        CollectionLoadMoreElementsOperation operation =
                                collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (operation != null) {
                            operation.waitForCompletion();
                        }
                    } catch (OperationException e) {
                        DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, e, "Could not load more elements");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        _isLoadingMore.set(false);
                    }
                }
            });
        }
    }

    /** The window location an entity takes at this distance from the focus; null beyond reach. */
    static WindowLocation locationFor(int distance) {
        switch (distance) {
            case 0: return WindowLocation.IN_VIEW;
            case 1: return WindowLocation.NEAR_RIGHT;
            case -1: return WindowLocation.NEAR_LEFT;
            case 2: return WindowLocation.FAR_RIGHT;
            case -2: return WindowLocation.FAR_LEFT;
            default: return null;
        }
    }

    /**
     * One memory pass over the window, focus first so it is never crowded out: a location that is
     * switched off or whose content does not fit is set OUTSIDE; the focus is always IN_VIEW.
     */
    private void updateLifecycle() {
        if (_collectionContext == null || _memoryManager.isMemoryPassActive()) {
            return;
        }
        List<AbstractEntityViewController> ordered = new ArrayList<>(_controllers.values());
        Collections.sort(ordered, new Comparator<AbstractEntityViewController>() {
            @Override
            public int compare(AbstractEntityViewController a, AbstractEntityViewController b) {
                return Math.abs(distanceOf(a)) - Math.abs(distanceOf(b));
            }
        });

        _memoryManager.startMemoryPass();
        try {
            for (AbstractEntityViewController controller : ordered) {
                WindowLocation location = locationFor(distanceOf(controller));
                if (location == null) {
                    continue;
                }
                controller.onLifecycleUpdateStarting();
                controller.updateWindowSize(new WindowSize(location));
                boolean fits = controller.addMemoryEstimate(location);
                IContentLifecycle.LifecycleState state;
                if (location == WindowLocation.IN_VIEW) {
                    state = IContentLifecycle.LifecycleState.IN_VIEW;
                } else if (fits && location.isEnabled()) {
                    state = location.getLifecycleState();
                } else {
                    state = IContentLifecycle.LifecycleState.OUTSIDE;
                }
                controller.setContentLifecycle(location, state);
            }
        } finally {
            _memoryManager.endMemoryPass();
        }
    }

    private int distanceOf(AbstractEntityViewController controller) {
        int index = _viewableElements.indexOf(controller.getCollectionElement());
        return index < 0 ? Integer.MAX_VALUE / 2 : index - _focusIndex;
    }

    private void unload(CollectionElement element) {
        AbstractEntityViewController controller = _controllers.remove(element);
        if (controller != null) {
            controller.unloadController();
            _view.removeView(controller.getView());
        }
    }

    private void scrollToFocus(boolean animate) {
        if (_pageSize == null) {
            return;
        }
        int target = _focusIndex * _pageSize.width;
        if (animate) {
            ObjectAnimator.ofInt(_view, "scrollX", target).setDuration(PAGE_ANIMATION_DURATION).start();
        } else {
            _view.scrollTo(target, 0);
        }
    }

    private final View.OnLayoutChangeListener _layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Dimension size = new Dimension(right - left, bottom - top);
            if (size.width > 0 && size.height > 0 && !size.equals(_pageSize)) {
                _pageSize = size;
                if (_collectionContext != null) {
                    _collectionContext.setTargetDimension(size);
                    // posted: a layout pass may not request another layout
                    _threadUtils.postOnUiThread(_relayoutRunnable, 0L, true);
                }
            }
        }
    };

    private final Runnable _relayoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_isDestroyed && _collectionContext != null) {
                updateWindow(false);
            }
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!_isDestroyed) {
                        Object origin = change.getOrigin();
                        boolean animate = origin instanceof NavigationController.ScrollDescriptor
                                && ((NavigationController.ScrollDescriptor) origin).animate;
                        updateWindow(animate);
                    }
                }
            });
        }
    };

    /**
     * The lifecycle windows were invalidated (a content view was made, or the splash screen's retry
     * button was tapped) or memory ran out: the window is passed again, so an article without
     * content asks for it once more (ArticleViewController.setDistanceFromFocusCollectionElement).
     */
    private final Signal.Handler<Void> _memoryHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_isDestroyed && _collectionContext != null) {
                updateWindow(false);
            }
        }
    };

    /**
     * Horizontal swipes move between the entities when the collection allows horizontal
     * navigation. A swipe claims the horizontal part of the scroll; on release the view settles on
     * the nearest page, or the next one in the direction of a fling.
     */
    private final OnGestureListener _pagingListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean _isPaging = false;

        private boolean canPage() {
            return _collectionContext != null && _pageSize != null && _viewableElements.size() > 1
                    && _collectionContext.getCollection().isHorizontalNavigationEnabled();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            _isPaging = false;
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            if (!canPage() || scrollDelta.x == 0) {
                return null;
            }
            int max = (_viewableElements.size() - 1) * _pageSize.width;
            int target = Math.max(0, Math.min(max, _view.getScrollX() + scrollDelta.x));
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.x = target - _view.getScrollX();
            descriptor.consumed.x = descriptor.delta.x;
            return descriptor.consumed.x == 0 ? null : descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D gestureStart, ScrollDescriptor descriptor) {
            _isPaging = true;
            _view.scrollBy(delta.x, 0);
            return delta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_isPaging || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }
            _isPaging = false;
            settle(velocityX < 0 ? 1 : -1);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (_isPaging) {
                _isPaging = false;
                settle(0);
                return true;
            }
            return false;
        }

        @Override
        public void onCancel() {
            if (_isPaging) {
                _isPaging = false;
                settle(0);
            }
        }
    };

    /** Settles on the nearest page, moved by direction (-1, 0, 1) from the focus on a fling. */
    private void settle(int direction) {
        int index = direction == 0
                ? Math.round(_view.getScrollX() / (float) _pageSize.width)
                : _focusIndex + direction;
        index = Math.max(0, Math.min(_viewableElements.size() - 1, index));
        if (index == _focusIndex) {
            scrollToFocus(true);
        } else {
            _collectionContext.getScrollPositionManager().setScrollPosition(_viewableElements.get(index),
                    new NavigationController.ScrollDescriptor(this, true), false);
        }
    }

    private static String stateKey(CollectionElement element) {
        return "entity_" + element.getId();
    }

    /** Saves each entity controller's state under its element. */
    public void onSaveInstanceState(Bundle outState) {
        for (Map.Entry<CollectionElement, AbstractEntityViewController> entry : _controllers.entrySet()) {
            Bundle state = entry.getValue().onSaveInstanceState();
            if (state != null) {
                outState.putBundle(stateKey(entry.getKey()), state);
            }
        }
    }

    /** Kept for the controllers made later; null does nothing. */
    public void onRestoreInstanceState(Bundle savedState) {
        _savedState = savedState;
    }

    /** Unloads every controller and the collection's context. */
    public void onDestroy() {
        if (_isDestroyed) {
            return;
        }
        _isDestroyed = true;
        _memoryManager.getInvalidateReservedMemorySignal().remove(_memoryHandler);
        _memoryManager.getOutOfMemorySignal().remove(_memoryHandler);
        _view.removeOnLayoutChangeListener(_layoutChangeListener);
        _threadUtils.removeUiThreadRunnable(_relayoutRunnable);
        for (CollectionElement element : new ArrayList<>(_controllers.keySet())) {
            unload(element);
        }
        if (_collectionContext != null) {
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_positionChangedHandler);
            _collectionContext.onDestroy();
        }
    }
}
