/*
 * Shows one fixed-layout article as a row or column of page tiles inside a single two-dimensional
 * scroll view. Each tile's asset view and overlay views are created when the collection's memory
 * window reaches the tile and removed when it leaves. updateWindowSize records the tile range
 * around the focus tile, addMemoryEstimate asks the memory manager whether a tile's content fits,
 * and setContentLifecycle maps each window location to a tile and pushes in-view, near, far or
 * exit states to its content. Scrolling writes a new scroll position into the collection element,
 * and that element's change signal comes back here to fire immediate-screen enter and exit calls.
 * Focus analytics, the overlay data store and visibility blockers released by per-tile ready
 * handlers all work on the same view maps.
 */
package com.elvifen.library.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.common.collect.Range;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.ContentFactory;
import com.elvifen.library.content.ContentReadyHandler;
import com.elvifen.library.content.ContentReadyHandler.ContentReadyListener;
import com.elvifen.library.content.CrossfadeView;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.content.OnImmediateScreenChangeListener;
import com.elvifen.library.content.ScrollView2D;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.delegates.IContentLifecycle.LifecycleState;
import com.elvifen.library.content.delegates.IContentLifecycle.ReadyState;
import com.elvifen.library.content.overlays.IOverlayDataStore;
import com.elvifen.library.content.overlays.IOverlayView;
import com.elvifen.library.content.overlays.OverlayFactory;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ArticleScrollPosition;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * The controller listens to its own scroll view and is handed to every overlay it creates as that
 * overlay's data store.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

    /**
     * These fields are filled by the application graph's inject call inside the constructor, so
     * they are still null while the superclass constructor runs.
     */
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    /**
     * Indexed by tile.index. The constructor fills slot tile.index for each tile, so tile indexes
     * must run from 0 to size-1 with no gaps or repeats; otherwise a slot is left null or the
     * array index overflows.
     */
    private final FixedLayoutTileHelper[] _tileStatus;
    private final DynamicContentContext _contentContext;
    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;
    private final boolean _fillScreen;
    private ScrollView2D _scrollView = null;
    /**
     * A tile has an entry once its asset has been created, and the value may be null when the
     * factory returned no view. For that reason, containsKey, not a null check, decides whether a
     * tile's asset is loaded.
     */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<>();
    /**
     * Holds one reference-counted entry per overlay. Placing the same overlay again increments the
     * count instead of creating a second view.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<>();
    /**
     * Overlays that have already received a lifecycle call in the current lifecycle pass. The set
     * is cleared in onLifecycleUpdateStarting, so an overlay shared by several tiles gets at most
     * one such call per pass from the near and far paths.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;
    /**
     * Overlays whose memory cost has already been added in the current pass. They are skipped by
     * later estimates in the same pass so they are not counted twice.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;

    /**
     * Maps each tile with registered ready listeners to its handler. unregisterReadyListeners
     * removes the entry and disables the handler when the tile unloads.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<>();
    /**
     * Tiles whose content has been shown by their ready handler, meaning the visibility blockers
     * have been removed.
     */
    private final Set<Tile> _visibleTiles = new HashSet<>();
    /**
     * Tile indexes recorded as on screen by the last immediate-visibility change. It is used to
     * find the tiles that have since left the screen.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();

    /**
     * Starts at MAX_VALUE so the article counts as far from focus until a distance is given.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private WindowSize _windowSize = null;
    /**
     * Inclusive first and last tile index that the current window covers. Both are -1 until
     * updateWindowSize passes the array to WindowSize.
     */
    private final int[] _windowTileRange = { -1, -1 };

    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();

    /**
     * Dimension.NULL until setMaxDimensions supplies a screen size. That first call always differs
     * from it and triggers layout.
     */
    private Dimension _maxDimension = Dimension.NULL;
    /**
     * Converts article units to screen pixels. It is also passed to the content and overlay
     * factories when views are created, so views built before a later rescale keep the scale they
     * were made with.
     */
    private float _anchorScale = 1f;

    public FixedLayoutArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
                                                   int distanceFromFocusArticle, boolean visibleToUser, SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);

        // This check can only follow the super call, which Java requires first. A null context
        // therefore fails here, after the superclass constructor has already used
        // collectionContext.
        if (collectionContext == null || contentContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Must run before any use of the injected fields below, such as _preferencesService and
        // the view factory inside initContentViews.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _article = (Article)contentContext.getDynamicContent();

        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        // Each tile gets a helper that tracks its load state. Every helper starts in a state that
        // createAndPlaceTile treats as needing creation.
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];
        for (Tile tile : _article.getTiles()) {
            _tileStatus[tile.index] = new FixedLayoutTileHelper(tile);
        }
        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;

        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        // When enabled (or always, for a fit-width controller), the article is scaled to the
        // screen width instead of fitting entirely on screen, and tile snapping is turned off.
        _fillScreen = isFitWidth() || _preferencesService.getBoolean("EnableArticleFillScreen", false);

        _previouslyLoadedOverlays =  new HashSet<>();
        _previouslyEstimatedOverlays = new HashSet<>();

        // The scroll view must exist before the position handler or onFocus can run, since both
        // may reach code that uses it.
        initContentViews();

        // Scroll-position changes on this article's element drive immediate visibility.
        // unloadController removes this subscription.
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        // Assigned here because the field is final and declared at the end of the class. When the
        // fragment starts again while this article has focus, the view is tracked again.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // An article created already in focus is tracked at once, without waiting for a distance
        // change.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    /** Whether pages always scale to the screen width; read once, from the constructor. */
    protected boolean isFitWidth() {
        return false;
    }

    private void initContentViews() {
        // The scroll view is the controller's root view and the parent of every tile and overlay
        // view.
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);

        // Pinch zoom and double-tap zoom share one setting, taken from the raster article type.
        boolean enableScaling = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.RASTER);
        _scrollView.setScalingEnabled(enableScaling);
        _scrollView.setDoubletapEnabled(enableScaling);

        // When the element has no collection, horizontal navigation keeps the scroll view's own
        // default.
        Collection collection = _contentContext.getCollectionElement().getCollection();
        if (collection != null) {
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }
    }

    /**
     * Falls back to BEGINNING when the element has no stored position, so callers never get null.
     */
    private ArticleScrollPosition getScrollPosition() {
        ArticleScrollPosition position = (ArticleScrollPosition)_contentContext.getCollectionElement().getScrollPosition();
        if (position == null) {
            position = ArticleScrollPosition.BEGINNING;
        }
        return position;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        // Only a new, different size triggers layout. Repeating the same size neither relayouts
        // nor rescrolls the article.
        if (maxDimensions != null && (_maxDimension == null || !_maxDimension.equals(maxDimensions))) {
            _maxDimension = maxDimensions;

            Dimension articleDimensions = _article.getDimensions();

            // Fill-screen scales to width only. For a 1920x1080 screen and a 768x1024 article it
            // uses 1920/768 = 2.5, so the page is taller than the screen and scrolls. Fit mode
            // takes min(2.5, 1080/1024 ≈ 1.055) ≈ 1.055, so the whole page fits.
            if (_fillScreen) {
                _anchorScale = _maxDimension.width / (float)articleDimensions.width;
            }
            else {
                float widthScale = _maxDimension.width / (float)articleDimensions.width;
                float heightScale = _maxDimension.height / (float)articleDimensions.height;
                _anchorScale = Math.min(widthScale, heightScale);
            }

            // Layout and scale are set before scrolling, so the stored offset is applied to
            // content that already has its final size.
            setScrollDimensionsAndScrollBehavior(_anchorScale);

            scrollToCurrentPosition();
            // Forced so tiles in view get their immediate-enter calls again after a relayout, even
            // when distance and visibility did not change.
            setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
        }
    }

    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        setDistanceFromFocusArticle(distance, visibleToUser, false);
    }

    /**
     * Compares against the old distance and visibility, so the stored distance is updated only
     * after both branches have run.
     */
    private void setDistanceFromFocusArticle(int distance, boolean visibleToUser, boolean forceUpdate) {

        if (distance != _distanceFromFocusArticle || _visibleToUser != visibleToUser || forceUpdate) {
            // Leaving focus means the distance was 0 and is now not 0, or the article stops being
            // visible to the user.
            if ((_distanceFromFocusArticle == 0 && distance != 0) || (_visibleToUser && !visibleToUser)) {
                onUnfocus();
            }
            // Entering focus fires analytics through onFocus and then sends onFocus to every
            // loaded asset and overlay. Content created later gets its focus call when it is
            // placed.
            if ((_distanceFromFocusArticle != distance && distance == 0) || (!_visibleToUser && visibleToUser)) {
                onFocus();
                for (FixedLayoutTileHelper status : _tileStatus) {
                    IContent content = _assetViews.get(status.tile);
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }

                    for (Overlay overlay : status.tile.overlays) {
                        OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                        if (overlayViewRef != null && overlayViewRef.content != null) {
                            overlayViewRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }
            _distanceFromFocusArticle = distance;
        }
        // Runs on every call. It does nothing unless visibility changed or an update is forced.
        setImmediateVisibility(visibleToUser, forceUpdate);
    }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded) {
        // Only removing a fragment that was added, while this article is the focused and visible
        // one, counts as losing focus. The check reads _isFragmentAdded before super replaces it.
        if (_isFragmentAdded != isFragmentAdded && !isFragmentAdded && _distanceFromFocusArticle == 0 && _visibleToUser) {
            onUnfocus();
        }

        super.setFragmentAdded(isFragmentAdded);
    }

    private void onFocus()
    {
        // The parent collection's open is tracked only when it has an element. The article view is
        // always tracked.
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    private void onUnfocus()
    {
        // Sends onUnfocus to every loaded asset and overlay. It then drops all data overlays
        // stored during focus and persists the element in the background.
        for (FixedLayoutTileHelper status : _tileStatus) {
            IContent content = _assetViews.get(status.tile);
            if (content != null) {
                content.getLifecycleDelegate().onUnfocus();
            }

            for (Overlay overlay : status.tile.overlays) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null && overlayViewRef.content != null) {
                    overlayViewRef.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }
        _overlayDataStore.clear();

        _contentContext.getCollectionElement().backgroundPersist();
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // Called at the start of each lifecycle pass, so the once-per-pass overlay checks start
        // fresh.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    @Override
    public void updateWindowSize(WindowSize maxSize) {
        // The tile range is built around the focus tile and bounded by the valid tile indexes.
        // Either the horizontal or the vertical slice call is used, depending on the article's
        // axis.
        ArticleScrollPosition position = getScrollPosition();
        int focusIndex = position.getFocusIndex();
        final int minIndex = 0;
        final int maxIndex = _tileStatus.length - 1;

        if (_articleIsHorizontal) {
            maxSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, minIndex, maxIndex);
        }
        else {
            maxSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, minIndex, maxIndex);
        }

        _windowSize = maxSize;
        // Unload loaded tiles that fall outside the new window range
        for (FixedLayoutTileHelper status : _tileStatus) {
            // Only fully loaded tiles outside the new range are unloaded. For example, with range
            // [3, 7], tiles 0 to 2 and from 8 up lose their views; unloaded tiles are left alone.
            switch (status.getLoadState()) {
                case TILE_ASSETS_AND_OVERLAYS:
                    if (status.tile.index < _windowTileRange[0] || status.tile.index > _windowTileRange[1]) {
                        setTileExitFar(status);
                    }
                    break;
               default:
                   break;
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        int tileIndex = getTileIndex(location);
        if (tileIndex < 0 || tileIndex >= _tileStatus.length) {
            return true;
        }

        Tile tile = _tileStatus[tileIndex].tile;
        IContentLifecycle.LifecycleState state = location.getLifecycleState();

        createAndPlaceTile(_tileStatus[tileIndex]);

        // A null asset is skipped, and the tile's overlays are still counted.
        IContent content = _assetViews.get(tile);
        if (content != null) {
            boolean needsDisplay = _memoryManager.addContent(content, location, state);
            if (!needsDisplay) {
                _memoryManager.removeContent(content, location, state);
                return false;
            }
        }

        boolean needsDisplay = true;
        List<Overlay> estimatedOverlays = new ArrayList<>();

        // Overlays already counted earlier in this pass, for example ones shared with a previous
        // tile, are skipped.
        for (Overlay overlay : tile.overlays) {
            if (_previouslyEstimatedOverlays.contains(overlay)) {
                continue;
            }

            estimatedOverlays.add(overlay);

            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            // The first rejected overlay stops the loop, and the rollback below removes everything
            // added in this call.
            if (overlayViewRef != null && overlayViewRef.content != null) {
                needsDisplay = _memoryManager.addContent(overlayViewRef.content, location, state);
                if (!needsDisplay) {
                    break;
                }
            }
        }

        // Rolls back the asset and only the overlays added in this call, so the manager keeps no
        // partial content for the rejected location.
        if (!needsDisplay) {
            if (content != null) {
                _memoryManager.removeContent(content, location, state);
            }
            for (Overlay overlay : estimatedOverlays) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null && overlayViewRef.content != null) {
                    _memoryManager.removeContent(overlayViewRef.content, location, state);
                }
            }
            return false;
        }

        // Overlays are marked as counted only when the whole tile fits, so a rejected tile's
        // overlays are counted again on a later try.
        for (Overlay overlay : estimatedOverlays) {
            _previouslyEstimatedOverlays.add(overlay);
        }

        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation location, LifecycleState state) {
        // Relies on updateWindowSize having stored _windowSize first; it and getTileIndex both
        // read its center location.
        ArticleScrollPosition position = getScrollPosition();
        final int focusIndex = position.getFocusIndex();
        final int tileIndex = getTileIndex(location);
        final WindowLocation centerWindow = _windowSize.getCenterLocation();

        // -1 also comes back for locations that do not match the article's axis. Those are logged
        // and ignored.
        if (tileIndex == -1) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    focusIndex, location, state, centerWindow);
        }
        else if (tileIndex >= 0 && tileIndex < _tileStatus.length) {
            // For the focused smooth-scrolling article, any tile within the visible first-to-last
            // range is raised to IN_VIEW whatever state the window gave it.
            if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && tileIndex >= position.getFirstIndex() && tileIndex <= position.getLastIndex()) {
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", tileIndex);
                state = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            else if (location == WindowLocation.IN_VIEW) {
                state = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            setTileLifecycleState(_tileStatus[tileIndex], state, location);
        }
        else {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    tileIndex, focusIndex, location, state, centerWindow);
        }
    }

    /**
     * Turns a window location into a tile index relative to the focus tile, using the location's
     * distance from in-view minus the center location's distance. For example, with focus 4, a
     * location distance of 2 and a center distance of 0, this gives tile 6. The result is not
     * range-checked, and callers must check it.
     */
    private int getTileIndex(WindowLocation location) {

        ArticleScrollPosition position = getScrollPosition();
        int focusIndex = position.getFocusIndex();
        int tileIndex = -1;
        final WindowLocation centerWindow = _windowSize.getCenterLocation();

        switch (location) {
           case IN_VIEW:
               tileIndex = focusIndex;
               break;
           case NEAR_RIGHT:
           case NEAR_LEFT:
           case FAR_RIGHT:
           case FAR_LEFT:
               if (_articleIsHorizontal) {
                   int distanceAway = location.getDistanceFromInView() - centerWindow.getDistanceFromInView();
                   tileIndex = focusIndex + distanceAway;
               }
               else if (_windowSize.getCenterLocation() == location) {
                   tileIndex = focusIndex;
               }
               break;
           case NEAR_DOWN:
           case NEAR_UP:
           case FAR_DOWN:
           case FAR_UP:
               // A horizontal article ignores vertical locations and leaves the index at -1.
               if (!_articleIsHorizontal) {
                   int distanceAway = location.getDistanceFromInView() - centerWindow.getDistanceFromInView();
                   tileIndex = focusIndex + distanceAway;
               }
               break;
           default:
               throw new IllegalArgumentException("Unhandled window location " + location);
        }

        return tileIndex;
    }

    /**
     * OUTSIDE and EXIT_FAR unload the tile. The other handled states first make sure the tile's
     * views exist and then pass the state on. Unhandled states change nothing.
     */
    private void setTileLifecycleState(FixedLayoutTileHelper status, LifecycleState state, WindowLocation location) {
        switch (state) {
            case IN_VIEW:
                createAndPlaceTile(status);
                setTileInView(status);
                break;
            case NEAR:
                createAndPlaceTile(status);
                setTileNear(status, location);
                break;
            case FAR:
                createAndPlaceTile(status);
                setTileFar(status, location);
                break;
            case OUTSIDE:
            case EXIT_FAR:
                setTileExitFar(status);
                break;
            default:
                break;
        }
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser) {
        setImmediateVisibility(visibleToUser, false);
    }

    /**
     * When visible, each tile from first to last index (stopping at the tile count) is loaded if
     * needed and then told it entered the screen. When hidden, only loaded tiles are told they
     * left.
     */
    private void setImmediateVisibility(boolean visibleToUser, boolean forceUpdate) {
        if (_visibleToUser != visibleToUser || forceUpdate) {
            _visibleToUser = visibleToUser;
            ArticleScrollPosition position = getScrollPosition();
            final int firstTileIndex = position.getFirstIndex();
            final int lastTileIndex = position.getLastIndex();

            if (_visibleToUser) {
                for (int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; i++) {
                    Tile tile = _tileStatus[i].tile;
                    if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[i]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            }
            else {
                for (int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; i++) {
                    Tile tile = _tileStatus[i].tile;
                    if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    @Override
    public void unloadController() {

        _contentContext.getCollectionElement().backgroundPersist();
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        // Visibility false here triggers the immediate-exit path for the tiles that were on
        // screen.
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAndRemoveAllTiles();

        setContentScaleToDefault();
    }

    @Override
    public void setContentScaleToDefault() {
        if (_scrollView != null) {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
            _scrollView.setScaleToDefault();
        }
    }

    /**
     * Sets the scroll extent as page-sized chunks. For a horizontal article of 5 pages at
     * 768x1024, the width is 3840 and there are 5 horizontal chunks and 1 vertical. For a vertical
     * smooth-scrolling article whose last tile ends at 2500, there are 2500/1024 ≈ 2.44 vertical
     * chunks, capped at the tile count.
     */
    private void setScrollDimensionsAndScrollBehavior(final float scale) {

        Dimension dimensions = _article.getDimensions();
        List<Tile> tiles = _article.getTiles();
        int fullWidth;
        int fullHeight;
        int maxVerticalChunkCount;
        int maxHorizontalChunkCount;

        if (_articleIsHorizontal) {
            fullWidth = tiles.size() * dimensions.width;
            fullHeight = dimensions.height;
            maxVerticalChunkCount = 1;
            maxHorizontalChunkCount = _tileStatus.length;
        }
        else {
            fullWidth = dimensions.width;
            if (_articleIsSmoothscrolling) {
                // An article with no tiles gets zero height instead of reading a missing last
                // tile.
                if (tiles.isEmpty()) {
                    fullHeight = 0;
                }
                else {
                    fullHeight = tiles.get(tiles.size() - 1).bounds.bottom;
                }
            }
            else {
                fullHeight = tiles.size() * dimensions.height;
            }

            maxVerticalChunkCount = _tileStatus.length;
            maxHorizontalChunkCount = 1;
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }

        float horizontalChunkCount = Math.min((float)fullWidth / dimensions.width, maxHorizontalChunkCount);
        float verticalChunkCount = Math.min((float)fullHeight / dimensions.height, maxVerticalChunkCount);

        ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
        // Page snapping is used only for paged articles not in fill-screen mode. Smooth-scrolling
        // and width-filled articles scroll freely.
        if (!_articleIsSmoothscrolling && !_fillScreen) {
            if (_articleIsHorizontal) {
                snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            }
            else {
                snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        _scrollView.setDimensionsOfScrollableContent(snappingType,
                dimensions.width, horizontalChunkCount,
                dimensions.height, verticalChunkCount,
                true);

        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The scroll view itself is one scaled page, centered. For a 768x1024 page at scale
        // 1.40625, that is 1080x1440.
        final int scaledWidth = Math.round(dimensions.width * scale);
        final int scaledHeight = Math.round(dimensions.height * scale);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(params);
        // The scaling rectangle spans the whole available area, not just the scaled page.
        _scrollView.setScalingFactor(scale, scale, new Rect(0, 0, _maxDimension.width, _maxDimension.height), true);
    }

    private void scrollToCurrentPosition() {
        // The offset is applied on the article's own axis only. It is given as a scaled position,
        // without animation.
        final int offset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);

        int scrollX = _articleIsHorizontal ? offset : 0;
        int scrollY = _articleIsHorizontal ? 0 : offset;

        _scrollView.scrollToScaledPosition(scrollX, scrollY, false, true);
    }

    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
        int unscaledScrollPosition,
                firstTileIndex,
                lastTileIndex;

        if (_articleIsHorizontal) {
            unscaledScrollPosition = x;
            firstTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            lastTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        }
        else {
            unscaledScrollPosition = y;
            firstTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            lastTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        }

        ArticleScrollPosition position = getScrollPosition();
        int previousFocusIndex = position.getFocusIndex();
        int nextFocusIndex = previousFocusIndex;

        if (firstTileIndex >= previousFocusIndex && lastTileIndex > previousFocusIndex) {
            // Scrolling forward to next tile
            nextFocusIndex = firstTileIndex;
        }
        else if (firstTileIndex < previousFocusIndex && lastTileIndex <= previousFocusIndex) {
            // Scrolling backward to previous tile
            nextFocusIndex = lastTileIndex;
        }

        // Tagged with this controller as the caller, so the change handler does not scroll back to
        // a position the user just scrolled to.
        _contentContext.getCollectionElement().setScrollPosition(
                new ArticleScrollPosition(unscaledScrollPosition, firstTileIndex, lastTileIndex, nextFocusIndex),
                new NavigationController.ScrollDescriptor(this, false),
                false);
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction x, ScrollView2D.Direction y) {
        // Only vertical scroll directions are tracked as article scrolls.
        if (y == ScrollView2D.Direction.UP || y == ScrollView2D.Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    /**
     * Tiles in the new range but not the old range enter the screen. Tiles in the recorded last
     * window but not the new range leave it. For example, old 2..3, new 3..4 and a recorded window
     * of {2,3} gives an enter for 4 and an exit for 2. Any negative index skips the whole update.
     */
    private void handleImmediateVisibilityChange(ArticleScrollPosition oldValue, ArticleScrollPosition newValue) {
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "handleImmediateVisibilityChange on %s", _article.getName());

        if (oldValue.getFirstIndex() < 0 ||  oldValue.getLastIndex() < 0
                || newValue.getFirstIndex() < 0 || newValue.getLastIndex() < 0) {
            return;
        }

        @SuppressWarnings("unchecked") // Object#clone is not type safe
        Set<Integer> lastWindowIndexes = (Set<Integer>)_lastVisibleWindowSet.clone(); // shallow
        Range<Integer> oldVisibleRange = Range.closed(oldValue.getFirstIndex(), oldValue.getLastIndex());

        _lastVisibleWindowSet.clear();

        for (int i = newValue.getFirstIndex(); i <= newValue.getLastIndex(); i++) {
            lastWindowIndexes.remove(i);
            _lastVisibleWindowSet.add(i);

            // Tiles that were not visible before now enter the screen
            if (!oldVisibleRange.contains(i) && i < _tileStatus.length) {
                Tile tile = _tileStatus[i].tile;
                if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                    createAndPlaceTile(_tileStatus[i]);
                }
                tileImmediateScreenEnter(tile);
            }
        }

        for (Integer index : lastWindowIndexes) {
            if (index < _tileStatus.length) {
                Tile tile = _tileStatus[index].tile;
                if (_tileStatus[index].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                    tileImmediateScreenExit(tile);
                }
            }
        }
    }

    /**
     * Reacts only to scrollPosition changes, with missing values treated as BEGINNING. The
     * change's origin must be a ScrollDescriptor. A change from any other caller jumps the view to
     * the new stored position, after ending any running scroll animation.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ArticleScrollPosition oldValue = (ArticleScrollPosition) change.getOldValue();
                    ArticleScrollPosition newValue = (ArticleScrollPosition) change.getNewValue();

                    if (newValue == null) {
                        newValue = ArticleScrollPosition.BEGINNING;
                    }
                    if (oldValue == null) {
                        oldValue = ArticleScrollPosition.BEGINNING;
                    }

                    if (newValue.getOptions() != null) {
                        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Scroll position changed. %s on %s", newValue.getOptions(),
                                _article.getName());
                    }
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    if (desc.caller != FixedLayoutArticleContentViewController.this) {
                        // Abort any existing animations
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // A forced recalculation resets the zoom and then reads the position again
                    // from the element, since the new value may no longer match it.
                    if (newValue.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
                        setContentScaleToDefault();
                        newValue = getScrollPosition();
                    }


                    // Smooth-scrolling articles react to any change in the visible tile window.
                    // Paged articles react only when the focus tile changes.
                    final boolean smoothScrollIntervalChange = _articleIsSmoothscrolling && !oldValue.equalsIntervalIndexWindow(newValue);
                    final boolean focusChanged = !_articleIsSmoothscrolling && (oldValue.getFocusIndex() != newValue.getFocusIndex());

                    if (smoothScrollIntervalChange || focusChanged) {
                        handleImmediateVisibilityChange(oldValue, newValue);
                        // The visible tiles changed, so the lifecycle windows are no longer valid
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }
            }
        }
    };

    /**
     * Places overlays from last to first, and each one is inserted at the index of the one placed
     * before it. For [A, B, C] with 5 existing children, C goes to 5, B is inserted at 5, and A is
     * inserted at 5, giving A, B, C bottom to top. An overlay that places nothing (-1) leaves the
     * insertion point unchanged.
     */
    private void createAndPlaceTileOverlays(Tile tile) {

        int currentZLevel = -1;

        for (int i = tile.overlays.size() - 1; i >= 0; --i) {
            Overlay overlay = tile.overlays.get(i);

            int nextZLevel = createAndPlaceOverlay(overlay, currentZLevel);
            if (nextZLevel != -1) {
                currentZLevel = nextZLevel;
            }
        }
    }

    /**
     * Only an unloaded tile gets views, so calling this again on a loaded tile does nothing.
     */
    private void createAndPlaceTile(FixedLayoutTileHelper status) {
        switch (status.getLoadState()) {
            case NONE:
                createAndPlaceTileAsset(_article, status, true /* foregroundViewEnabled */);
                createAndPlaceTileOverlays(status.tile);
                status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                break;
            default:
                break;
        }
    }

    /**
     * The asset always gets onInView. An overlay gets it only when it is new in this pass or not
     * already in view.
     */
    private void setTileInView(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onInView();
        }

        for (Overlay overlay : status.tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            // Repeats the call for an overlay that was handled in this pass but is not in view
            // yet. A shared overlay first made near by another tile can therefore still be raised
            // to in view.
            if (!_previouslyLoadedOverlays.contains(overlay) || overlayViewRef == null || overlayViewRef.content == null
                    || overlayViewRef.content.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
                if (overlayViewRef != null && overlayViewRef.content != null) {
                    overlayViewRef.content.getLifecycleDelegate().onInView();
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }
        registerReadyListeners(status.tile);
    }

    /**
     * The sub-priority orders loading inside the window. Overlays get their near call at most once
     * per pass, even when shared by several tiles.
     */
    private void setTileNear(FixedLayoutTileHelper status, WindowLocation location) {
        final int subPriority = location.getSubPriorityWithinWindow();

        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, subPriority);
        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onNear(subPriority, location);
        }

        for (Overlay overlay : status.tile.overlays) {
            if (!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null) {
                    overlayViewRef.content.getLifecycleDelegate().onNear(subPriority, location);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }

        registerReadyListeners(status.tile);
    }

    private void setTileFar(FixedLayoutTileHelper status, WindowLocation location) {
        final int subPriority = location.getSubPriorityWithinWindow();

        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, subPriority);
        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onFar(subPriority, location);
        }

        for (Overlay overlay : status.tile.overlays) {
            if (!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null) {
                    overlayViewRef.content.getLifecycleDelegate().onFar(subPriority, location);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }

        registerReadyListeners(status.tile);
    }

    /**
     * Does nothing for a tile with no asset entry. Ready listeners are removed first, so their
     * handler can no longer show or hide views that are being removed. Each overlay loses one
     * reference.
     */
    private void setTileExitFar(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        if (_assetViews.containsKey(status.tile)) {
            unregisterReadyListeners(status.tile);

            removeAndUnloadTileAsset(status.tile);

            for (Overlay overlay : status.tile.overlays) {
                removeAndUnloadOverlay(overlay);
            }
            status.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
    }

    /**
     * Only content that implements the immediate-screen listener is told. Other content types are
     * skipped.
     */
    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s", _article.getName(), tile.index, tile.content.uri);

        IContent content = _assetViews.get(tile);
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener)content).onImmediateScreenEnter();
        }

        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null && overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener)overlayViewRef.content).onImmediateScreenEnter();
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s", _article.getName(), tile.index, tile.content.uri);

        IContent content = _assetViews.get(tile);
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener)content).onImmediateScreenExit();
        }

        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null && overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener)overlayViewRef.content).onImmediateScreenExit();
            }
        }
    }

    /**
     * The keys are copied to an array because setTileExitFar removes entries from _assetViews
     * while the loop runs. Anything left after that is cleared by force, and its handlers are
     * disabled.
     */
    void unloadAndRemoveAllTiles() {

        _previouslyLoadedOverlays.clear();

        Tile[] tiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(tiles);
        for (Tile tile : tiles) {
            setTileExitFar(_tileStatus[tile.index]);
        }

        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {
            // If we get here it means there is a bug in this class.
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d",
                    _article.getId(), _assetViews.size(), _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            // Disabled before clearing, so a leftover handler cannot call showContent or
            // hideContent later.
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status, boolean foregroundViewEnabled) {
        Tile tile = status.tile;
        // The map entry is stored even when the factory returns null, so the tile counts as loaded
        // and the factory is not asked again.
        if (!_assetViews.containsKey(tile)) {
            CrossfadeView assetContent = _contentFactory.contentForTile(_collectionContext, article, tile, _anchorScale);
            _assetViews.put(tile, assetContent);
            if (assetContent != null) {
                // A new asset starts blocked and stays hidden until its tile's ready handler calls
                // showContent.
                assetContent.getLifecycleDelegate().addVisibilityBlocker(this);
                assetContent.setForegroundEnabled(foregroundViewEnabled);
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
                View contentView = assetContent.getView();
                // Pages are announced from 1. With a title, tile index 2 reads as the title, a
                // comma, the page label and 3; without a title it is just the label and 3.
                int pageNumber = tile.index + 1;
                String page = _collectionContext.getActivity().getString(R.string.accessibilityPage);
                String title = _article.getTitle();
                String contentDesc;
                if  (title != null && !title.isEmpty()) {
                    contentDesc = title + ", " + page + " " + pageNumber;
                }
                else {
                    contentDesc = page + " " + pageNumber;
                }
                contentView.setContentDescription(contentDesc);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
                params.leftMargin = tile.bounds.left;
                params.topMargin = tile.bounds.top;
                // Index 0 puts the page asset beneath every overlay already placed in the scroll
                // view.
                _scrollView.addView(contentView, 0, params);
                // Content created while the article is focused is focused at once, since it missed
                // the earlier focus broadcast.
                if (_distanceFromFocusArticle == 0 && !assetContent.getLifecycleDelegate().isFocused()) {
                    assetContent.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    /**
     * The view is removed before onExitFar. The map entry is removed even when its value was null.
     */
    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {
            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

            IContent content = _assetViews.get(tile);
            if (content != null) {
                _scrollView.removeView(content.getView());
                content.getLifecycleDelegate().onExitFar();
            }
            _assetViews.remove(tile);
        }
    }

    /**
     * Returns the child index where the overlay's view sits, or -1 when nothing was placed. An
     * input of -1 means the view is added on top, and values below -1 are rejected.
     */
    private int createAndPlaceOverlay(Overlay overlay, int zLevel) {
        if (zLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + zLevel);
        }

        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef ref = _overlayViews.get(overlay);
            // An overlay placed again only gains a reference and reports its current index, so it
            // is never added to the view twice.
            ref.refCount++;
            zLevel = _scrollView.getContentView().indexOfChild(ref.content.getView());
        }
        else {
            // This controller is passed as the overlay's data store, so overlay data lives here
            // until onUnfocus clears it.
            IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScale, this);
            // A failed overlay gets no map entry, so the next createAndPlaceTile call for this
            // tile asks the factory again.
            if (content == null) {
                zLevel = -1;
            }
            else if (overlay.bounds == null) {
                DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Overlay bounds were null for overlay %s", overlay.id);
                zLevel = -1;

            }
            else {
                View contentView = content.getView();

                // The overlay starts hidden, like the asset, until showContent removes this
                // blocker.
                content.getLifecycleDelegate().addVisibilityBlocker(this);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
                params.leftMargin = overlay.bounds.left;
                params.topMargin = overlay.bounds.top;
                contentView.setLayoutParams(params);

                if (zLevel == -1) {
                    zLevel = _scrollView.getContentView().getChildCount();
                }
                _scrollView.addView(contentView, zLevel);
                if (_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()) {
                    content.getLifecycleDelegate().onFocus();
                }

                OverlayContentRef ref = new OverlayContentRef(content);
                _overlayViews.put(overlay, ref);
            }
        }
        return zLevel;
    }

    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
            // The view is removed and its content exits only when the last tile holding the
            // overlay lets go.
            overlayContentRef.refCount--;
            if (overlayContentRef.refCount < 1) {
                IOverlayView content = overlayContentRef.content;
                _scrollView.removeView(content.getView());
                _overlayViews.remove(overlay);
                content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    /**
     * Registers at most once per tile. The handler watches the asset and the overlays loaded at
     * this moment, so overlays created later are not waited on. When all of them reach FULL
     * readiness, it calls show or hide with the tile as key.
     */
    private void registerReadyListeners(Tile tile) {
        if (!_contentReadyHandlers.containsKey(tile)) {
            final IContent tileContent = _assetViews.get(tile);

            List<IContent> contentList = new ArrayList<>();
            if (tileContent != null) {
                contentList.add(tileContent);
            }

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null) {
                    contentList.add(ref.content);
                }
            }

            final ContentReadyListener listener = new ContentReadyListener() {
                @Override public void onShowContent(Object key) {
                    Tile tile = (Tile) key;
                    showContent(tile, tileContent);
                }

                @Override public void onHideContent(Object key) {
                    Tile tile = (Tile) key;
                    hideContent(tile, tileContent);
                }
            };

            ContentReadyHandler handler = new ContentReadyHandler(tile, contentList, listener, ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    private void unregisterReadyListeners(Tile tile) {
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null) {
            // The handler is disabled so it stops firing. Dropping the tile from the shown set
            // lets a later reload show it again.
            handler.setEnabled(false);
        }
        _visibleTiles.remove(tile);
    }

    /**
     * Runs once per shown tile. It removes this controller's blockers from the asset and from the
     * tile's overlays, then marks the controller ready to display.
     */
    private void showContent(Tile tile, IContent tileContent) {
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", tile.index);
            _visibleTiles.add(tile);

            // Tile content will always be displayed if it exists.
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().removeVisibilityBlocker(this);
            }

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null && ref.content != null) {
                    ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }

            setReadyToDisplay(true);
        }
    }

    /**
     * Puts the blockers back on the asset. Overlays are blocked only when one tile holds them, so
     * a shared overlay stays visible for the other tile that shows it.
     */
    private void hideContent(Tile tile, IContent tileContent) {
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getId());
            _visibleTiles.remove(tile);
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
            }

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if (contentRef != null && contentRef.content != null && contentRef.refCount == 1) {
                    contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public void storeDataForOverlay(Overlay key, Object data) {
        if (data != null) {
            _overlayDataStore.put(key, data);
        }
        else {
            _overlayDataStore.remove(key);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay key) {
        return _overlayDataStore.get(key);
    }

    /**
     * Tracks how many loaded tiles have placed an overlay. It starts at 1 for the tile that
     * created the view.
     */
    private static final class OverlayContentRef {
        public int refCount;
        public final IOverlayView content;

        OverlayContentRef(IOverlayView overlayContent) {
            refCount = 1;
            content = overlayContent;
        }
    }

    /**
     * Assigned in the constructor, which registers it on the fragment's started signal.
     * unloadController removes it.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler;
}
