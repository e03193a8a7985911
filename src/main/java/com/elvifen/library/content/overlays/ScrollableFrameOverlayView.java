/*
 * Shows a scrollable frame overlay as a 2D scroll view whose content is split into a grid of
 * chunks, each chunk listing the child overlays that fall in it. Scroll events and parent
 * lifecycle changes feed two passes: loadVisibleContent tracks which children are in the viewport,
 * and loadDisplayedContent creates, moves through lifecycle tiers or removes children by chunk
 * distance from a focus chunk. _addedContent is the shared map of live child views, and
 * _inViewContent is the part of it marked on screen. The parent's Window level sets how wide each
 * distance tier is.
 */
package com.elvifen.library.content.overlays;

import android.view.View;
import android.widget.FrameLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.ScrollableFrameOverlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.OnImmediateScreenChangeListener;
import com.elvifen.library.content.ScrollView2D;
import com.elvifen.library.content.ScrollView2D.Direction;
import com.elvifen.library.content.ScrollView2D.ScrollListener;
import com.elvifen.library.content.ScrollView2D.SnappingType;
import com.elvifen.library.content.ScrollView2D.ViewportRegion;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.delegates.IContentLifecycle.LifecycleState;
import com.elvifen.library.content.delegates.IContentLifecycle.ReadyState;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Reusable control encapsulating the behavior of a 2D scrollable list of frame overlays.
 * 
 */
public class ScrollableFrameOverlayView implements OnImmediateScreenChangeListener, ScrollListener, IOverlayDataStore, IOverlayView {
  
  /**
   * Filled by the application graph injection in the constructor, which must run before
   * _scrollView is created from it.
   */
  @Inject
  ViewFactory _viewFactory;
  
  @Inject
  OverlayFactory _overlayFactory;
  
  /**
   * Each level gives how many chunk rings go to each child tier; inView - 1, then the running
   * sums, are the distance limits. Every row sums to 3, so the outside limit is always 2. For
   * IN_VIEW the limits are 0, 1, 2, 2, so children are never sent to outside. For NEAR they are
   * -1, 0, 1, 2, so no child is in view.
   */
  private static enum Window {
    IN_VIEW (1, 1, 1, 0),
    NEAR    (0, 1, 1, 1),
    FAR     (0, 0, 1, 2),
    OUTSIDE (0, 0, 0, 3);
    
    public final int inView;
    public final int near;
    public final int far;
    public final int outside;
    
    Window (final int inView, final int near, final int far, final int outside) {
      this.inView = inView;
      this.near = near;
      this.far = far;
      this.outside = outside;
    }
  }
  
  private final CollectionContext _collectionContext;
  private final DynamicContentContext _contentContext;
  /**
   * Source of bounds, scrollable bounds and the chunk grid, read as overlayChunkGrid[x][y].
   */
  private final ScrollableFrameOverlay _overlay;
  private final float _anchorScalingFactor;
  /**
   * Per-child data kept while the parent is focused; cleared on unfocus.
   */
  private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
  /**
   * Children currently marked on screen; each key here is also in _addedContent while the view is
   * in IN_VIEW.
   */
  private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<Overlay, IOverlayView>();
  /**
   * Live child views keyed by overlay; replaced by a new map at the end of each
   * loadDisplayedContent pass, so it is not final.
   */
  private Map<Overlay, IOverlayView> _addedContent = new HashMap<Overlay, IOverlayView>();
  
  private final ContentLifecycleDelegate _lifecycleDelegate;
  private final ScrollView2D _scrollView;
  /**
   * Rounded-up chunk counts, used as the upper index bounds in the grid loops.
   */
  private final int _horizontalChunkCount;
  private final int _verticalChunkCount;

  /**
   * The focus indexes only move when the focus chunk leaves the viewport, so small scrolls do not
   * re-tier children.
   */
  private int _horizontalFocusChunkIndex = -1; // index of chunk closest to the center of the viewport on the x axis
  private int _verticalFocusChunkIndex = -1; // index of chunk closest to the center of the viewport on the y axis
  
  /**
   * Viewport edge chunks; -1 until the first scroll update, so that update always counts as a
   * viewport change.
   */
  private int _leftChunkIndex = -1;
  private int _rightChunkIndex = -1;
  private int _topChunkIndex = -1;
  private int _bottomChunkIndex = -1;
  
  /**
   * Starts at OUTSIDE, so the constructor's first pass marks nothing as in view.
   */
  private Window _window = Window.OUTSIDE;
  
  public ScrollableFrameOverlayView(final CollectionContext collectionContext, final DynamicContentContext contentContext,
      final ScrollableFrameOverlay overlay, final float anchorScalingFactor, final SignalFactory signalFactory) {
    if ((collectionContext == null) || (contentContext == null) || (overlay == null)) {
      throw new IllegalArgumentException("Context and overlay must not be null");
    }
    
    // Must come before _viewFactory is used below, otherwise the factory field is still null.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    
    _collectionContext = collectionContext;
    _contentContext = contentContext;
    _overlay = overlay;
    _anchorScalingFactor = anchorScalingFactor;
    
    // The parent's lifecycle drives the children: each tier change resets the Window and reruns
    // both loading passes.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
      @Override
      public void onInView() {
        super.onInView();
        setWindowSize(Window.IN_VIEW);
      }
      @Override
      public void onNear(final int subPriority, final WindowLocation windowLocation) {
        // Read before super.onNear, which presumably moves the state on, so the check sees the
        // state being left.
        final LifecycleState oldState = getLifecycleState();
        super.onNear(subPriority, windowLocation);
        if (oldState == LifecycleState.IN_VIEW) { // leaving view, so need to reset chunk indexes
          // Re-reads all six indexes from the scroll view so the next tier pass starts from the
          // current viewport.
          resetChunkIndexes();
        }
        setWindowSize(Window.NEAR);
      }
      @Override
      public void onFar(final int subPriority, final WindowLocation windowLocation) {
        super.onFar(subPriority, windowLocation);
        setWindowSize(Window.FAR);
      }
      @Override
      public void onOutside() {
        super.onOutside();
        setWindowSize(Window.OUTSIDE);
      }
      @Override
      public void onExitFar() {
        super.onExitFar();
        // remove and release all content
        final Overlay[] allKeys = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
        for (final Overlay key : allKeys) {
          removeAndUnloadOverlay(key);
        }
        // clear in view content map
        _inViewContent.clear();
      }
      @Override
      public void onFocus() {
        super.onFocus();
        // make sure children that are visible are marked as in view
        loadVisibleContent();
        
        for (final IOverlayView childView : _addedContent.values()) {
          if (childView != null) {
            childView.getLifecycleDelegate().onFocus();
          }
        }
      }
      @Override
      public void onUnfocus() {
        // Clears stored child data and returns to the start position, so the next focus begins
        // fresh.
        super.onUnfocus();
        // clear the data store as the data is no longer used
        _overlayDataStore.clear();
        // reset scroll position
        resetScrollPosition();
        // call onUnfocus for all children as well
        for (final IOverlayView childView : _addedContent.values()) {
          if (childView != null) {
            childView.getLifecycleDelegate().onUnfocus();
          }
        }
      }
      @Override
      public IContentLifecycle.ReadyState getReadyState() {
        // always fully ready
        return ReadyState.FULL;
      }
      
    };
    
    _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
    _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
    _scrollView.setScalingEnabled(false);
    _scrollView.setDoubletapEnabled(false);
    _scrollView.addScrollListener(this);
    
    // The overlay's own bounds are one chunk. For example, a scrollable width of 2500 and a cell
    // width of 1000 give 2.5 chunks to the scroll view and a count of 3 for indexing.
    final int cellWidth = _overlay.bounds.width();
    final int cellHeight = _overlay.bounds.height();
    final float horizontalChunkCount = (float)_overlay.scrollableBounds.width() / (float)cellWidth;
    final float verticalChunkCount = (float)_overlay.scrollableBounds.height() / (float)cellHeight;
    
    _scrollView.setDimensionsOfScrollableContent(SnappingType.NONE, cellWidth, horizontalChunkCount, cellHeight, verticalChunkCount, true);
    _horizontalChunkCount = (int)Math.ceil(horizontalChunkCount);
    _verticalChunkCount = (int)Math.ceil(verticalChunkCount);
    
    // A scroll bar shows only if the overlay asks for indicators and there is more than one chunk
    // on that axis.
    _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && (_verticalChunkCount > 1));
    _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && (_horizontalChunkCount > 1));
    
    resetScrollPosition();
    // Runs a first update by hand; since every stored index is -1, any chunk index of 0 or more
    // becomes the focus and the viewport counts as changed.
    onScrollChanged(_scrollView, -_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, 0, 0);
  }
  
  private void resetScrollPosition() {
    _scrollView.finishAnimation();
    // Scrolls to the negated scrollable origin, with the animation finished first so it cannot
    // move the view afterward.
    _scrollView.scrollToScaledPosition(-_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, false, true);
  }
  
  private void resetChunkIndexes() {
    _topChunkIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
    _bottomChunkIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
    _leftChunkIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
    _rightChunkIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);
    _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
    _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
    
    // A focus past the right or bottom edge means the scroll view returned inconsistent regions;
    // this fails fast instead of tiering from bad indexes.
    if (_horizontalFocusChunkIndex > _rightChunkIndex) {
      throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
    }
    if (_verticalFocusChunkIndex > _bottomChunkIndex) {
      throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
    }
  }
  
  /**
   * Sets the level first, since both passes read the distance limits from _window.
   */
  private void setWindowSize(final Window newWindow) {
    _window =  newWindow;
    
    loadVisibleContent();
    loadDisplayedContent();
  }
  
  // ScrollListener implementation
  // called whenever the scroll view scrolls
  @Override
  public void onScrollChanged(final View v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
    boolean chunkChanged = false;
    
    // If the left edge moves past the focus, for example focus 2 and a new viewport of 3..4, focus
    // becomes 3 and the vertical focus is re-read from the inner region.
    final int newLeftIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
    final int newRightIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);
    if (newLeftIndex > _horizontalFocusChunkIndex) { // focus chunk left the viewport on the left
      _horizontalFocusChunkIndex = newLeftIndex;
      _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
      chunkChanged = true;
    }
    else if (newRightIndex < _horizontalFocusChunkIndex) { // focus chunk left the viewport on the right
      _horizontalFocusChunkIndex = newRightIndex;
      _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
      chunkChanged = true;
    }
    
    // The same check on the vertical axis; it can overwrite the horizontal focus just set above.
    final int newTopIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
    final int newBottomIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
    if (newTopIndex > _verticalFocusChunkIndex) { // focus chunk left the viewport at the top
      _verticalFocusChunkIndex = newTopIndex;
      _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
      chunkChanged = true;
    }
    else if (newBottomIndex < _verticalFocusChunkIndex) { // focus chunk left the viewport at the bottom
      _verticalFocusChunkIndex = newBottomIndex;
      _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
      chunkChanged = true;
    }
    
    boolean windowChanged = false;
    // A change to any edge means children may have entered or left the viewport.
    if ((newLeftIndex != _leftChunkIndex) ||
        (newRightIndex != _rightChunkIndex) ||
        (newTopIndex != _topChunkIndex) ||
        (newBottomIndex != _bottomChunkIndex)) {
      _leftChunkIndex = newLeftIndex;
      _rightChunkIndex = newRightIndex;
      _topChunkIndex = newTopIndex;
      _bottomChunkIndex = newBottomIndex;
      windowChanged = true;
    }
    
    // Viewport changes update on-screen marks; focus changes re-tier all nearby children.
    if (windowChanged) {
      loadVisibleContent();
    }
    if (chunkChanged) {
      loadDisplayedContent();
    }
  }

  @Override
  public void onScrollEnd(final Direction directionX, final Direction directionY) {}
  
  @Override
  public void onImmediateScreenEnter() {
    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);
    // getVisibleContent may also create and place overlays for visible chunks that have none yet.
    final List<Overlay> visibleOverlays = getVisibleContent();
    for (int i = 0; i < visibleOverlays.size(); ++i) {
      final Overlay overlay = visibleOverlays.get(i);
      final IOverlayView overlayView = _addedContent.get(overlay);
      if (overlayView instanceof OnImmediateScreenChangeListener) {
        ((OnImmediateScreenChangeListener)overlayView).onImmediateScreenEnter();
      }
    }
  }
  
  @Override
  public void onImmediateScreenExit() {}
  
  private void loadVisibleContent() {
    // Only IN_VIEW has inView of 1; at any other level nothing is on screen.
    if (_window.inView < 1) {
      _inViewContent.clear();
      return;
    }
    final List<Overlay> visibleOverlays = getVisibleContent();
    
    // check for overlays that were previously visible but no longer are
    final Overlay[] allKeys = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);
    for (final Overlay key : allKeys) {
      if (!visibleOverlays.contains(key)) {
        // no longer visible
        final IOverlayView overlayRemoved = _inViewContent.get(key);
        if (overlayRemoved instanceof OnImmediateScreenChangeListener) {
          ((OnImmediateScreenChangeListener)overlayRemoved).onImmediateScreenExit();
        }
        _inViewContent.remove(key);
      }
    }
    // add any new visible overlays
    for (int i = 0; i < visibleOverlays.size(); ++i) {
      final Overlay overlay = visibleOverlays.get(i);
      IOverlayView overlayView = _inViewContent.get(overlay);
      if (overlayView == null) {
        // getVisibleContent only returns overlays found in _addedContent, so this lookup finds a
        // view.
        overlayView = _addedContent.get(overlay);
        
        if (overlayView instanceof OnImmediateScreenChangeListener) {
          ((OnImmediateScreenChangeListener)overlayView).onImmediateScreenEnter();
        }
        
        // Guards against a repeated onInView for a child that is already in view.
        if (overlayView.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
          overlayView.getLifecycleDelegate().onInView();
        }
        _inViewContent.put(overlay, overlayView);
      }
    }
  }
  
  private List<Overlay> getVisibleContent() {
    final List<Overlay> overlaysForViewport = new ArrayList<Overlay>();
    for (int x = _leftChunkIndex; x <= _rightChunkIndex; ++x) {
      for (int y = _topChunkIndex; y <= _bottomChunkIndex; ++y) {
        // A chunk index outside the grid, such as -1, throws here; the stack trace is printed and
        // only that chunk is skipped.
        try {
          final Overlay[] overlays = _overlay.overlayChunkGrid[x][y];
          if (overlays == null) {
            continue;
          }
          createAndPlaceOverlays(overlays);
          for (final Overlay overlay : overlays) {
            // A child spanning several chunks is listed once; children whose view could not be
            // created are left out.
            if (_addedContent.containsKey(overlay) && !overlaysForViewport.contains(overlay)) {
              overlaysForViewport.add(overlay);
            }
          }
        }
        catch (final ArrayIndexOutOfBoundsException e) {
          e.printStackTrace();
        }
      }
    }
    return overlaysForViewport;
  }
  
  // ensures that all content within +- outsideProximity chunks of the current focus chunk is displayed
  private void loadDisplayedContent() {
    // Collects every child that stays this pass; children not put here are removed after the loop.
    final Map<Overlay, IOverlayView> filteredAddedContent = new HashMap<Overlay, IOverlayView>();
    
    // calculate chunk proximity levels
    final int inViewProximity = _window.inView - 1;
    final int nearProximity = inViewProximity + _window.near;
    final int farProximity = nearProximity + _window.far;
    final int outsideProximity = farProximity + _window.outside;
    
    final WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();
    
    final int fromHorizontal = Math.max(0, _horizontalFocusChunkIndex - outsideProximity);
    // Clamped to both the grid size and the chunk count, so the loop never leaves the grid.
    final int toHorizontal = Math.min(Math.min(_overlay.overlayChunkGrid.length - 1, _horizontalChunkCount - 1), _horizontalFocusChunkIndex + outsideProximity);
    final int fromVertical = Math.max(0, _verticalFocusChunkIndex - outsideProximity);
    final int toVertical = Math.min(Math.min(_overlay.overlayChunkGrid[0].length - 1, _verticalChunkCount - 1), _verticalFocusChunkIndex + outsideProximity);
    
    for (int x = fromHorizontal; x <= toHorizontal; ++x) {
      for (int y = fromVertical; y <= toVertical; ++y) {
        final Overlay[] overlays = _overlay.overlayChunkGrid[x][y];
        if ((overlays == null) || (overlays.length == 0)) {
          continue;
        }
        
        createAndPlaceOverlays(overlays);
        
        // calculate proximity for this chunk
        final int xProximity = Math.abs(_horizontalFocusChunkIndex - x);
        final int yProximity = Math.abs(_verticalFocusChunkIndex - y);
        // Distance is the larger of the two axis offsets, so the chunk rings are squares around
        // the focus.
        final int cellProximity = Math.max(xProximity, yProximity);
        
        for (final Overlay overlay : overlays) {
          final IOverlayView overlayView = _addedContent.get(overlay);
          if (overlayView != null) {
            // overlays that are in view should remain in view
            if (_inViewContent.containsKey(overlay)) {
              filteredAddedContent.put(overlay, overlayView);
            }
            else if (cellProximity <= inViewProximity) {
              // A child in several chunks gets the tier of the first chunk visited, x outer and y
              // inner; later chunks skip it.
              if (!filteredAddedContent.containsKey(overlay)) {
                filteredAddedContent.put(overlay, overlayView);
                if (overlayView.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
                  overlayView.getLifecycleDelegate().onInView();
                }
              }
            }
            else if (cellProximity <= nearProximity) {
              if (!filteredAddedContent.containsKey(overlay)) {
                filteredAddedContent.put(overlay, overlayView);
                // Sub-priority counts from the first near ring, starting at 0.
                overlayView.getLifecycleDelegate().onNear(cellProximity - _window.inView, windowLocation);
              }
            }
            else if (cellProximity <= farProximity) {
              if (!filteredAddedContent.containsKey(overlay)) {
                filteredAddedContent.put(overlay, overlayView);
                overlayView.getLifecycleDelegate().onFar(cellProximity - _window.inView - _window.near, windowLocation);
              }
            }
            else if (cellProximity <= outsideProximity) {
              if (!filteredAddedContent.containsKey(overlay)) {
                filteredAddedContent.put(overlay, overlayView);
                overlayView.getLifecycleDelegate().onOutside();
              }
            }
            // overlays beyond the outside proximity just need to be removed
          }
        }
      }
    }
    
    // clean up any overlays that don't make the cut this pass
    final Overlay[] allKeys = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
    for (final Overlay key : allKeys) {
      if (!filteredAddedContent.containsKey(key)) {
        removeAndUnloadOverlay(key);
      }
    }
    
    // The new map now holds exactly the children that were kept.
    _addedContent = filteredAddedContent;
  }
  
  /**
   * Goes back to front so each earlier overlay is inserted at the index of the one after it and
   * ends up below it. For [A,B], B is appended at, say, 5, then A goes in at 5 and pushes B to 6.
   */
  private void createAndPlaceOverlays(final Overlay[] overlays) {
    int viewIndexToPlaceNext = -1;
    for (int i = overlays.length - 1; i >= 0; --i) { // get the correct order for overlays that stack
      final int nextViewIndex = updateOverlayPlacement(overlays[i], viewIndexToPlaceNext);
      // If an overlay could not be placed, the last good index is kept for the next one.
      if (nextViewIndex != -1) {
        viewIndexToPlaceNext = nextViewIndex;
      }
    }
  }
  
  private int updateOverlayPlacement(final Overlay overlay, final int viewIndexToPlaceNext) {
    int newViewIndexToPlaceNext = -1;
    // Only -1 (append) or a real child index is valid.
    if (viewIndexToPlaceNext < -1) {
      throw new IllegalArgumentException("Unsupported z level " + viewIndexToPlaceNext);
    }
    
    if (_addedContent.containsKey(overlay)) {
      // figure out what index this is at
      newViewIndexToPlaceNext = _scrollView.getContentView().indexOfChild(_addedContent.get(overlay).getView());
    }
    else {
      final IOverlayView overlayView = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScalingFactor, this);
      
      // A null view gives -1 with no log; a view with no bounds is logged and not added.
      if ((overlayView == null) || (overlay.bounds == null)) {
        if (overlayView != null) {
          DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Missing bounds for overlay %s", overlay.id);
        }
      }
      else {
        final View overlayContentView = overlayView.getView();
      
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
        // Margins are relative to the scrollable origin; for example a left of 1200 with a
        // scrollable left of 200 gives a margin of 1000.
        params.leftMargin = overlay.bounds.left - _overlay.scrollableBounds.left;
        params.topMargin  = overlay.bounds.top - _overlay.scrollableBounds.top;
        overlayContentView.setLayoutParams(params);
        
        if (viewIndexToPlaceNext != -1) {
          newViewIndexToPlaceNext = viewIndexToPlaceNext;
        }
        else {
          // With no index from the overlay above, the view is appended on top.
          newViewIndexToPlaceNext = _scrollView.getContentView().getChildCount();
        }
        _scrollView.addView(overlayContentView, newViewIndexToPlaceNext);
        _addedContent.put(overlay, overlayView);
        
        // A child created while the parent is focused must be focused too, since onFocus only
        // reached the children that existed then.
        if (_lifecycleDelegate.isFocused()) {
          overlayView.getLifecycleDelegate().onFocus();
        }
      }
    }
    
    return newViewIndexToPlaceNext;
  }
  
  private void removeAndUnloadOverlay(final Overlay overlayToRemove) {
    // Does nothing for an overlay that is not live; otherwise clears its on-screen mark, detaches
    // its view and ends its lifecycle.
    if (_addedContent.containsKey(overlayToRemove)) {
      _inViewContent.remove(overlayToRemove);
      final IOverlayView overlayView = _addedContent.remove(overlayToRemove);
      final View overlayContentView = overlayView.getView();
      _scrollView.removeView(overlayContentView);
      overlayView.getLifecycleDelegate().onExitFar();
    }
  }
  
  // IOverlayDataStore implementation
  @Override
  public void storeDataForOverlay(final Overlay overlay, final Object data) {
    // Storing null removes the entry instead of keeping a null value.
    if (data != null) {
      _overlayDataStore.put(overlay, data);
    }
    else {
      _overlayDataStore.remove(overlay);
    }
  }
  
  @Override
  public Object retrieveDataForOverlay(final Overlay overlay) {
    return _overlayDataStore.get(overlay);
  }
  
  @Override
  public View getView() {
    return _scrollView;
  }
  
  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }
  
  @Override
  public boolean setLayerType(final int layerType) {
    // pass layer type down to all of our children, anywhere layer type is supported, return true
    boolean layerTypeIsSupported = false;
    // Every child is asked; the result is true if any child accepts the layer type.
    for (final IOverlayView kid : _addedContent.values()) {
      if (kid.setLayerType(layerType)) {
        layerTypeIsSupported = true;
      }
    }
    return layerTypeIsSupported;
  }
  
  
  @Override
  public int getMemoryEstimate(final LifecycleState state) {
    // Maps the asked state to a Window level so the same distance limits as loadDisplayedContent
    // apply.
    Window window;
    switch(state) {
    case IN_VIEW: window = Window.IN_VIEW; break;
    case NEAR:    window = Window.NEAR; break;
    case FAR:     window = Window.FAR; break;
    case EXIT_FAR:
    // Children are not kept beyond far, so these states cost nothing.
    case OUTSIDE: return 0;
    default:
      throw new IllegalArgumentException("Unhandled state: " + state); 
    }
    
    int totalMemoryEstimate = 0;
    
    // calculate chunk proximity levels
    final int inViewProximity = window.inView - 1;
    final int nearProximity = inViewProximity + window.near;
    final int farProximity = nearProximity + window.far;
    
    // Uses the far limit instead of the outside limit, since outside children are not counted. For
    // NEAR the limits are -1, 0, 1: distance 0 counts as near and distance 1 as far.
    final int fromHorizontal = Math.max(0, _horizontalFocusChunkIndex - farProximity);
    final int toHorizontal = Math.min(Math.min(_overlay.overlayChunkGrid.length - 1, _horizontalChunkCount - 1), _horizontalFocusChunkIndex + farProximity);
    final int fromVertical = Math.max(0, _verticalFocusChunkIndex - farProximity);
    final int toVertical = Math.min(Math.min(_overlay.overlayChunkGrid[0].length - 1, _verticalChunkCount - 1), _verticalFocusChunkIndex + farProximity);

    final Map<Overlay, IOverlayView> filteredAddedContent = new HashMap<Overlay, IOverlayView>();
    for (int x = fromHorizontal; x <= toHorizontal; ++x) {
      for (int y = fromVertical; y <= toVertical; ++y) {
        final Overlay[] overlaysForChunk = _overlay.overlayChunkGrid[x][y];
        if ((overlaysForChunk == null) || (overlaysForChunk.length == 0)) {
          continue;
        }
        
        // calculate proximity for this chunk
        final int xProximity = Math.abs(_horizontalFocusChunkIndex - x);
        final int yProximity = Math.abs(_verticalFocusChunkIndex - y);
        final int cellProximity = Math.max(xProximity, yProximity);
        
        for (final Overlay overlay : overlaysForChunk) {
          // Only children that already exist count; unlike loadDisplayedContent, this creates no
          // views.
          final IOverlayView overlayView = _addedContent.get(overlay);
          if (overlayView != null) {
            if (cellProximity <= inViewProximity) {
              // As in loadDisplayedContent, a child in several chunks is counted once, at the
              // first chunk's tier.
              if (!filteredAddedContent.containsKey(overlay)) {
                filteredAddedContent.put(overlay, overlayView);
                totalMemoryEstimate += overlayView.getMemoryEstimate(LifecycleState.IN_VIEW);
              }
            }
            else if (cellProximity <= nearProximity) {
              if (!filteredAddedContent.containsKey(overlay)) {
                filteredAddedContent.put(overlay, overlayView);
                totalMemoryEstimate += overlayView.getMemoryEstimate(LifecycleState.NEAR);
              }
            }
            else if (cellProximity <= farProximity) {
              if (!filteredAddedContent.containsKey(overlay)) {
                filteredAddedContent.put(overlay, overlayView);
                totalMemoryEstimate += overlayView.getMemoryEstimate(LifecycleState.FAR);
              }
            }
          }
        }
      }
    }
    return totalMemoryEstimate;
    
  }
  
  @Override
  public Overlay getData() {
    return _overlay;
  }
  
  @Override
  public DynamicContentContext getContentContext() {
    return _contentContext;
  }

  
}
