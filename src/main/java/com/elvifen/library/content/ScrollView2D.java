/*
 * Keeps one inner ContentLayout as its only direct child and moves it with its own scroll offset,
 * which is in scaled pixels, while the chunk grid and the children's layout params stay unscaled.
 * A scale change, whether from setScalingFactor, a pinch or a double tap, rescales the offset
 * around a focus point, lays the content out again and gives each scalable child its new scale and
 * visible rect. Drags move the offset directly through doScroll. A release or fling ends in
 * settle, which may animate to a chunk edge with the OverScroller. computeScroll steps that
 * animation frame by frame until onSettled reports the direction to listeners.
 */
package com.elvifen.library.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Scrolls and zooms a grid of equally sized chunks (the tiles of an article, the cells of a
 * scrollable frame, one large image). Children are added with layout params in unscaled content
 * units (size and left/top margins) and are laid out at the current scale; children that are
 * IScalableContent are told the scale and the part of them that is visible.
 *
 * Positions given to and reported by this view (scrollToScaledPosition, ScrollListener) are in
 * unscaled content units; the scale is the one set with setScalingFactor times the user's zoom,
 * which stays within the limits of setScalingLimits. Gestures reach it through the gesture
 * listeners it exposes.
 */
public class ScrollView2D extends ViewGroup implements OnGestureListener, HasOnGestureListener, HasOnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener, IScalableContent {

	/** Which way a finished scroll moved the viewport over the content. */
	public enum Direction {
		NONE, LEFT, RIGHT, UP, DOWN
	}

	/** The chunk boundaries a scroll settles on. */
	public enum SnappingType {
		NONE, HORIZONTAL_ONLY, VERTICAL_ONLY
	}

	/** Whether a fling may run past the content's edge and spring back. */
	public enum OverscrollType {
		ELASTIC, NONE
	}

	/**
	 * The viewport's edges, and its middle on each axis, for getChunkIndex.
	 */
	public enum ViewportRegion {
		LEFT, RIGHT, TOP, BOTTOM, INNER_HORIZONTAL, INNER_VERTICAL
	}

	public interface ScrollListener {
		/** Positions in unscaled content units. */
		void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);

		void onScrollEnd(Direction x, Direction y);
	}

	/**
	 * Taps on the scroll view; a true result keeps the view's own double-tap zoom from acting.
	 */
	public static class ScrollView2DGestureListener implements GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Upper zoom limit until setScalingLimits sets one.
	 */
	private static final float DEFAULT_MAX_ZOOM = 4.0f;
	/**
	 * Duration of snaps and of animated scrollToScaledPosition calls, both started through
	 * startAnimation.
	 */
	private static final int SNAP_DURATION_MS = 300;
	/**
	 * Pixels a fling may run past the top or bottom; the horizontal overfling is always 0.
	 */
	private static final int OVERFLING_DISTANCE = 60;

	@Inject ThreadUtils _threadUtils;
	@Inject DpsGestureDetector _gestureDetector;
	@Inject ScrollerFactory _scrollerFactory;

	private ContentLayout _contentView;
	private OverScroller _scroller;
	private final List<ScrollListener> _scrollListeners = new ArrayList<>();
	private ScrollView2DGestureListener _gestureListener = null;

	private SnappingType _snappingType = SnappingType.NONE;
	private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;
	/**
	 * setDimensionsOfScrollableContent keeps both chunk sizes at least 1, so the divisions by
	 * chunk size in getChunkIndex have a non-zero divisor.
	 */
	private int _chunkWidth = 1;
	private int _chunkHeight = 1;
	private float _horizontalChunkCount = 1;
	private float _verticalChunkCount = 1;

	/**
	 * The two factors come from setScalingFactor. _zoom is the user's own zoom on top of them; it
	 * only changes through setZoom, which clamps it to [_minZoom, _maxZoom].
	 */
	private float _anchorScalingFactor = 1.0f;
	private float _scalingFactor = 1.0f;
	private float _zoom = 1.0f;
	private float _minZoom = 1.0f;
	private float _maxZoom = DEFAULT_MAX_ZOOM;
	/**
	 * Children's anchor scale is taken at this zoom (childAnchorScale), so a child is told it is
	 * zoomed whenever the current scale differs from the anchor factor times this.
	 */
	private float _defaultZoom = 1.0f;

	private boolean _scrollingEnabled = true;
	private boolean _scalingEnabled = true;
	private boolean _doubletapEnabled = true;
	private boolean _horizontalNavigationEnabled = true;

	/**
	 * True while a fling or snap started by beginAnimation runs; the gesture detector counts this
	 * view as in motion for that time.
	 */
	private boolean _animating = false;
	/**
	 * Scroll offset when the current gesture began, or where the last scroll settled; onSettled
	 * measures the reported direction from it.
	 */
	private int _gestureStartX = 0;
	private int _gestureStartY = 0;
	/**
	 * Set on touch down and cleared when a fling, up or cancel handles the gesture, so settle runs
	 * at most once per gesture.
	 */
	private boolean _inGesture = false;

	public ScrollView2D(Context context) {
		super(context);
		init(context);
	}

	public ScrollView2D(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_scroller = _scrollerFactory.createOverScroller(context);
		_contentView = new ContentLayout(context);
		// The content layout is the only direct child; every other view given to addView goes
		// inside it. An index of -1 appends.
		super.addView(_contentView, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setClipChildren(true);
		setWillNotDraw(false);
	}

	//
	// Configuration
	//

	/**
	 * Sets the chunk grid: chunks of chunkWidth x chunkHeight content units, horizontalChunkCount
	 * across and verticalChunkCount down (fractions allowed; the content ends part way into the
	 * last chunk).
	 *
	 * @param scrollingEnabled whether gestures scroll the content
	 */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
			int chunkHeight, float verticalChunkCount, boolean scrollingEnabled) {
		_snappingType = snappingType;
		// Sizes below 1 become 1.
		_chunkWidth = Math.max(1, chunkWidth);
		_horizontalChunkCount = horizontalChunkCount;
		_chunkHeight = Math.max(1, chunkHeight);
		_verticalChunkCount = verticalChunkCount;
		_scrollingEnabled = scrollingEnabled;
		_contentView.requestLayout();
		// clampScroll works from the grid values rather than the measured layout, so the offset
		// fits the new content extent at once, before the next layout pass.
		clampScroll();
	}

	/**
	 * @param resetZoom whether to go to the initial zoom now
	 */
	public void setScalingLimits(float minZoom, float maxZoom, float initialZoom, boolean resetZoom) {
		_minZoom = minZoom;
		// A maxZoom below minZoom is raised to it, so clampZoom always has a range; the initial
		// zoom is clamped into that range.
		_maxZoom = Math.max(minZoom, maxZoom);
		_defaultZoom = clampZoom(initialZoom);
		if (resetZoom) {
			setZoom(_defaultZoom, 0, 0, true);
		} else {
			// Without a reset, the current zoom is only pulled within the new limits; setZoom
			// still rescales and notifies the children even when the value stays the same.
			setZoom(clampZoom(_zoom), 0, 0, true);
		}
	}

	public void setScalingEnabled(boolean enabled) {
		_scalingEnabled = enabled;
	}

	public void setDoubletapEnabled(boolean enabled) {
		_doubletapEnabled = enabled;
	}

	public void setScrollingEnabled(boolean enabled) {
		_scrollingEnabled = enabled;
	}

	/**
	 * When disabled, horizontal swipes on this view are held back from the views around it (the
	 * collection does not page sideways from here).
	 */
	public void setHorizontalNavigationEnabled(boolean enabled) {
		_horizontalNavigationEnabled = enabled;
	}

	public void setVerticalOverscrollType(OverscrollType type) {
		_verticalOverscrollType = type;
	}

	public void setGestureListener(ScrollView2DGestureListener listener) {
		_gestureListener = listener;
	}

	public void addScrollListener(ScrollListener listener) {
		if (!_scrollListeners.contains(listener)) {
			_scrollListeners.add(listener);
		}
	}

	public void removeScrollListener(ScrollListener listener) {
		_scrollListeners.remove(listener);
	}

	public ViewGroup getContentView() {
		return _contentView;
	}

	//
	// Children go into the content layout
	//

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// init adds the content layout through super, so this branch only serves later calls with
		// it.
		if (child == _contentView) {
			super.addView(child, index, params);
			return;
		}
		// The scale is given before the child is attached, with no viewport since it has no
		// position yet. The posted call sends the viewport after this call returns.
		if (child instanceof IScalableContent) {
			((IScalableContent) child).setScalingFactor(childAnchorScale(), getCurrentScale(), null, true);
		}
		_contentView.addView(child, index, params);
		if (child instanceof IScalableContent) {
			post(new Runnable() {
				@Override
				public void run() {
					updateChildViewports(false);
				}
			});
		}
	}

	@Override
	public void removeView(View view) {
		if (view == _contentView) {
			super.removeView(view);
		} else {
			_contentView.removeView(view);
		}
	}

	//
	// Scale
	//

	/** The content's scale: the scaling factor times the user's zoom. */
	public float getCurrentScale() {
		// For example, a scaling factor of 0.5 with a zoom of 2 gives a scale of 1.0.
		return _scalingFactor * _zoom;
	}

	private float childAnchorScale() {
		return _anchorScalingFactor * _defaultZoom;
	}

	private float clampZoom(float zoom) {
		return Math.max(_minZoom, Math.min(_maxZoom, zoom));
	}

	/**
	 * @param viewport the part of this view that is visible, in its pixels
	 */
	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
		// The old scale is read before the fields change so rescaleScroll can map the offset to
		// the new one. With a focus of (0, 0), the content point at the top left stays in place.
		final float oldScale = getCurrentScale();
		_anchorScalingFactor = anchorScalingFactor;
		_scalingFactor = currentScalingFactor;
		rescaleScroll(oldScale, 0, 0);
		_contentView.requestLayout();
		updateChildScale(onScaleEnd);
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isMoving) {
		updateChildViewports(isMoving);
	}

	/** Back to the initial zoom. */
	public void setScaleToDefault() {
		setZoom(_defaultZoom, 0, 0, true);
	}

	private void setZoom(float zoom, float focusX, float focusY, boolean onScaleEnd) {
		final float oldScale = getCurrentScale();
		_zoom = clampZoom(zoom);
		rescaleScroll(oldScale, focusX, focusY);
		_contentView.requestLayout();
		updateChildScale(onScaleEnd);
	}

	/** Keeps the content point under the focus (view pixels) in place across a scale change. */
	private void rescaleScroll(float oldScale, float focusX, float focusY) {
		final float newScale = getCurrentScale();
		// A non-positive old scale cannot be divided by, and an unchanged scale needs no move; in
		// both cases the offset is only clamped.
		if (oldScale <= 0 || oldScale == newScale) {
			clampScroll();
			return;
		}
		// Example: scroll 100, focus 50, old scale 1, new scale 2. The content point is 150, which
		// at scale 2 is pixel 300, so the new scroll is 300 − 50 = 250, keeping that point under
		// the focus before clamping.
		final float contentX = (getScrollX() + focusX) / oldScale;
		final float contentY = (getScrollY() + focusY) / oldScale;
		scrollToClamped(Math.round(contentX * newScale - focusX), Math.round(contentY * newScale - focusY));
	}

	private void updateChildScale(boolean onScaleEnd) {
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setScalingFactor(childAnchorScale(), getCurrentScale(), childViewport(child), onScaleEnd);
			}
		}
	}

	private void updateChildViewports(boolean isMoving) {
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setViewportWhenScaled(childViewport(child), isMoving);
			}
		}
	}

	/** The visible part of a child, in the child's own pixels at the current scale. */
	private Rect childViewport(View child) {
		final float scale = getCurrentScale();
		Rect childRect = new Rect(0, 0, 0, 0);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Children of the content layout always hold MarginLayoutParams, because ContentLayout
		// converts other params when a child is added. A negative width or height spans the whole
		// content, as in ContentLayout.onMeasure.
		if (params instanceof MarginLayoutParams) {
			MarginLayoutParams margins = (MarginLayoutParams) params;
			int left = Math.round(margins.leftMargin * scale);
			int top = Math.round(margins.topMargin * scale);
			childRect.set(left, top, left + Math.round((margins.width >= 0 ? margins.width : contentWidthUnscaled()) * scale),
					top + Math.round((margins.height >= 0 ? margins.height : contentHeightUnscaled()) * scale));
		}
		// The visible area in content-layout pixels is the offset plus the viewport size. Example:
		// scroll x 200 in a 400-wide view over a child spanning 300..900 gives 300..600, shifted
		// by −300 to 0..300 in the child's pixels.
		Rect visible = new Rect(getScrollX(), getScrollY(), getScrollX() + viewportWidth(), getScrollY() + viewportHeight());
		if (!visible.intersect(childRect)) {
			// A child wholly out of view gets an empty rect, which AssetView treats as nothing to
			// render.
			return new Rect();
		}
		visible.offset(-childRect.left, -childRect.top);
		return visible;
	}

	//
	// Scrolling
	//

	private int contentWidthUnscaled() {
		// Rounded, so a partial last chunk counts: 768 × 2.5 gives 1920.
		return Math.round(_chunkWidth * _horizontalChunkCount);
	}

	private int contentHeightUnscaled() {
		return Math.round(_chunkHeight * _verticalChunkCount);
	}

	private int viewportWidth() {
		// Before the first layout the width is 0, so the layout params' fixed width is used, or
		// else one chunk at the current scale.
		if (getWidth() > 0) {
			return getWidth();
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		return params != null && params.width > 0 ? params.width : Math.round(_chunkWidth * getCurrentScale());
	}

	private int viewportHeight() {
		if (getHeight() > 0) {
			return getHeight();
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		return params != null && params.height > 0 ? params.height : Math.round(_chunkHeight * getCurrentScale());
	}

	private int maxScrollX() {
		// Scaled content width minus the viewport, never negative, so content narrower than the
		// view cannot scroll.
		return Math.max(0, Math.round(contentWidthUnscaled() * getCurrentScale()) - viewportWidth());
	}

	private int maxScrollY() {
		return Math.max(0, Math.round(contentHeightUnscaled() * getCurrentScale()) - viewportHeight());
	}

	private void scrollToClamped(int x, int y) {
		scrollTo(Math.max(0, Math.min(maxScrollX(), x)), Math.max(0, Math.min(maxScrollY(), y)));
	}

	private void clampScroll() {
		scrollToClamped(getScrollX(), getScrollY());
	}

	/**
	 * Scrolls so the given content position (unscaled units) is at the viewport's top left.
	 *
	 * @param clampToContent whether the position is kept within the content
	 */
	public void scrollToScaledPosition(int x, int y, boolean animate, boolean clampToContent) {
		final float scale = getCurrentScale();
		// Content units times the scale give the pixel offset. With clampToContent false the
		// offset may land past the content's edge.
		int targetX = Math.round(x * scale);
		int targetY = Math.round(y * scale);
		if (clampToContent) {
			targetX = Math.max(0, Math.min(maxScrollX(), targetX));
			targetY = Math.max(0, Math.min(maxScrollY(), targetY));
		}
		// Any fling or snap is stopped first so it does not go on moving the offset after this
		// jump.
		_scroller.forceFinished(true);
		if (animate) {
			startAnimation(targetX, targetY);
		} else {
			// Without an animation, children get their viewports here; an animated scroll updates
			// them frame by frame in computeScroll.
			scrollTo(targetX, targetY);
			updateChildViewports(false);
		}
	}

	/** Ends a running fling or snap at its final position. */
	public void finishAnimation() {
		// The scroller's final position is applied at once and clamped to the content.
		if (!_scroller.isFinished()) {
			final int x = _scroller.getFinalX();
			final int y = _scroller.getFinalY();
			_scroller.forceFinished(true);
			scrollToClamped(x, y);
		}
		// onSettled reports the end to listeners, as a natural finish would.
		if (_animating) {
			onSettled();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		final float scale = getCurrentScale();
		// A copy is iterated so a listener may add or remove listeners during the call. Offsets
		// are divided by the scale, so scroll 600 at scale 1.5 reports 400.
		for (ScrollListener listener : new ArrayList<>(_scrollListeners)) {
			listener.onScrollChanged(this, Math.round(l / scale), Math.round(t / scale), Math.round(oldl / scale),
					Math.round(oldt / scale));
		}
	}

	/**
	 * The chunk under a part of the viewport, within the chunk grid.
	 */
	public int getChunkIndex(ViewportRegion region) {
		final float scale = getCurrentScale();
		final float left = getScrollX() / scale;
		final float right = (getScrollX() + viewportWidth()) / scale;
		final float top = getScrollY() / scale;
		final float bottom = (getScrollY() + viewportHeight()) / scale;
		// Last index including a partial chunk: 2.5 chunks give columns 0 to 2.
		final int lastColumn = Math.max(0, (int) Math.ceil(_horizontalChunkCount) - 1);
		final int lastRow = Math.max(0, (int) Math.ceil(_verticalChunkCount) - 1);

		int index;
		switch (region) {
			case LEFT:
				index = clamp((int) Math.floor(left / _chunkWidth), lastColumn);
				break;
			case RIGHT:
				// ceil(right / chunk) − 1 is the chunk holding the right edge, with an exact
				// boundary counted to the chunk on its left; for chunk 100 and right 100 this
				// gives 0. The max keeps it from falling below the left index, as happens when
				// right equals left on a boundary.
				index = clamp(Math.max((int) Math.floor(left / _chunkWidth), (int) Math.ceil(right / _chunkWidth) - 1), lastColumn);
				break;
			case INNER_HORIZONTAL:
				// The middle of the viewport picks the chunk: left 150, right 350 with chunk 200
				// gives 250 / 200, which is chunk 1.
				index = clamp((int) Math.floor((left + right) / 2 / _chunkWidth), lastColumn);
				break;
			case TOP:
				index = clamp((int) Math.floor(top / _chunkHeight), lastRow);
				break;
			case BOTTOM:
				index = clamp(Math.max((int) Math.floor(top / _chunkHeight), (int) Math.ceil(bottom / _chunkHeight) - 1), lastRow);
				break;
			case INNER_VERTICAL:
				index = clamp((int) Math.floor((top + bottom) / 2 / _chunkHeight), lastRow);
				break;
			default:
				throw new IllegalArgumentException("Unhandled region " + region);
		}
		return index;
	}

	private static int clamp(int index, int last) {
		return Math.max(0, Math.min(last, index));
	}

	private void startAnimation(int targetX, int targetY) {
		// The scroll runs from the current offset over the difference to the target.
		_scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY(), SNAP_DURATION_MS);
		beginAnimation();
	}

	private void beginAnimation() {
		_animating = true;
		_gestureDetector.addViewInMotion(this);
		// The redraw makes computeScroll run on the next frame.
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, each frame moves the offset and tells children the viewport is
		// moving. Once it stops, the offset is clamped and the end is reported once, since
		// onSettled clears _animating.
		if (_scroller.computeScrollOffset()) {
			scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
			updateChildViewports(true);
			postInvalidateOnAnimation();
		} else if (_animating) {
			clampScroll();
			onSettled();
		}
	}

	/** A gesture or animation has come to rest. */
	private void onSettled() {
		_animating = false;
		_gestureDetector.removeViewInMotion(this);
		updateChildViewports(false);
		// Movement is measured from the gesture's start: from x 0 to x 300 reports RIGHT, since
		// the viewport moved right over the content.
		final int dx = getScrollX() - _gestureStartX;
		final int dy = getScrollY() - _gestureStartY;
		final Direction x = dx > 0 ? Direction.RIGHT : dx < 0 ? Direction.LEFT : Direction.NONE;
		final Direction y = dy > 0 ? Direction.DOWN : dy < 0 ? Direction.UP : Direction.NONE;
		// Resetting the start makes the next report count only movement after this one.
		_gestureStartX = getScrollX();
		_gestureStartY = getScrollY();
		for (ScrollListener listener : new ArrayList<>(_scrollListeners)) {
			listener.onScrollEnd(x, y);
		}
	}

	/** Where a scroll that ends here settles: the nearest chunk edge when snapping. */
	private void settle(int direction) {
		if (_snappingType == SnappingType.NONE) {
			onSettled();
			return;
		}
		final float scale = getCurrentScale();
		int targetX = getScrollX();
		int targetY = getScrollY();
		// Only one axis snaps: HORIZONTAL_ONLY moves x and VERTICAL_ONLY moves y, and the other
		// axis stays where it is.
		if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
			targetX = snapTarget(getScrollX(), _chunkWidth * scale, direction, maxScrollX());
		} else {
			targetY = snapTarget(getScrollY(), _chunkHeight * scale, direction, maxScrollY());
		}
		// When already on the target, the scroll ends without an animation.
		if (targetX == getScrollX() && targetY == getScrollY()) {
			onSettled();
		} else {
			startAnimation(targetX, targetY);
		}
	}

	/**
	 * @param direction 1 to go on to the next chunk, -1 back to the previous, 0 to the nearest
	 */
	private static int snapTarget(int position, float chunkSize, int direction, int max) {
		// Example with chunk 1000 and position 2300: direction 1 gives chunk 3 (3000), −1 gives
		// chunk 2 (2000), and 0 rounds 2.3 to 2. On an exact edge of 2000, 1 gives 3000 and −1
		// gives 1000.
		final float chunk = position / chunkSize;
		int target;
		if (direction > 0) {
			target = (int) Math.floor(chunk) + 1;
		} else if (direction < 0) {
			target = (int) Math.ceil(chunk) - 1;
		} else {
			target = Math.round(chunk);
		}
		// Negative chunks become 0, and the pixel target is clamped to [0, max], so the last chunk
		// may settle at max rather than at its own edge.
		return Math.max(0, Math.min(max, Math.round(Math.max(0, target) * chunkSize)));
	}

	//
	// OnGestureListener
	//

	@Override
	public OnGestureListener getOnGestureListener() {
		return this;
	}

	@Override
	public boolean onDown(MotionEvent ev) {
		// A touch stops a running fling or snap where it is, without reporting a scroll end; the
		// new gesture is measured from this offset.
		if (!_scroller.isFinished()) {
			_scroller.forceFinished(true);
			_animating = false;
			_gestureDetector.removeViewInMotion(this);
		}
		_inGesture = true;
		_gestureStartX = getScrollX();
		_gestureStartY = getScrollY();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
	}

	@Override
	public boolean onUp(MotionEvent ev) {
		// Only a plain release settles here; after a fling, _inGesture is already false and that
		// fling has settled or is animating.
		if (_inGesture && !_animating) {
			_inGesture = false;
			settle(0);
		}
		_inGesture = false;
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// While pinching, flings are ignored.
		if (!_scrollingEnabled || _gestureDetector.isScaling()) {
			return false;
		}
		_inGesture = false;
		if (_snappingType == SnappingType.HORIZONTAL_ONLY && velocityX != 0) {
			// A finger moving left has a negative velocity and goes on to the next chunk. Any
			// non-zero velocity moves one chunk, however slow.
			settle(velocityX < 0 ? 1 : -1);
		} else if (_snappingType == SnappingType.VERTICAL_ONLY && velocityY != 0) {
			settle(velocityY < 0 ? 1 : -1);
		} else {
			final int overY = _verticalOverscrollType == OverscrollType.NONE ? 0 : OVERFLING_DISTANCE;
			// Velocities are negated because the offset moves against the finger. The fling stays
			// within the content, with overfling only on the vertical axis.
			_scroller.fling(getScrollX(), getScrollY(), Math.round(-velocityX), Math.round(-velocityY), 0, maxScrollX(), 0,
					maxScrollY(), 0, overY);
			beginAnimation();
		}
		return true;
	}

	@Override
	public void onCancel() {
		if (_inGesture && !_animating) {
			_inGesture = false;
			settle(0);
		}
		_inGesture = false;
	}

	@Override
	public ScrollDescriptor canScroll(Vector2D delta) {
		if (!_scrollingEnabled) {
			return null;
		}
		// The requested delta is cut at the content's edges; at scroll 0 a delta of −50 leaves
		// nothing, and the result is null when neither axis can move.
		final int x = Math.max(0, Math.min(maxScrollX(), getScrollX() + delta.x));
		final int y = Math.max(0, Math.min(maxScrollY(), getScrollY() + delta.y));
		final int consumedX = x - getScrollX();
		final int consumedY = y - getScrollY();
		if (consumedX == 0 && consumedY == 0) {
			return null;
		}
		ScrollDescriptor descriptor = new ScrollDescriptor();
		descriptor.consumed = new Vector2D(consumedX, consumedY);
		descriptor.delta = new Vector2D(consumedX, consumedY);
		return descriptor;
	}

	@Override
	public Vector2D allowScroll(Vector2D scroll) {
		if (!_horizontalNavigationEnabled && scroll != null) {
			// With horizontal navigation off, the x part of the scroll is zeroed and only y is
			// passed on.
			return new Vector2D(0, scroll.y);
		}
		return scroll;
	}

	@Override
	public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor scrollDescriptor) {
		if (!_scrollingEnabled || delta == null) {
			return null;
		}
		final int oldX = getScrollX();
		final int oldY = getScrollY();
		// Returns the movement actually made, which is less than the delta at an edge.
		scrollToClamped(oldX + delta.x, oldY + delta.y);
		updateChildViewports(true);
		return new Vector2D(getScrollX() - oldX, getScrollY() - oldY);
	}

	//
	// Taps and pinches
	//

	private final GestureDetector.OnDoubleTapListener _doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps go to the listener set with setGestureListener; with none set they are not
			// handled.
			return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
				return true;
			}
			if (!_doubletapEnabled || !_scalingEnabled) {
				return false;
			}
			int[] location = new int[2];
			getLocationOnScreen(location);
			// Raw screen coordinates minus the view's screen position give the tap in this view's
			// pixels, the focus that rescaleScroll keeps fixed.
			final float focusX = e.getRawX() - location[0];
			final float focusY = e.getRawY() - location[1];
			// Zoomed in goes back to the initial zoom; otherwise zoom in twice over.
			setZoom(_zoom > _defaultZoom ? _defaultZoom : _defaultZoom * 2, focusX, focusY, true);
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	};

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _doubleTapListener;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning false makes the detector drop the pinch.
		return _scalingEnabled;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (!_scalingEnabled) {
			return false;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		// Each step multiplies the zoom, so pinch steps compound. Passing false tells children the
		// scale has not settled, so AssetView does not render a viewport mid-pinch.
		setZoom(_zoom * detector.getScaleFactor(), detector.getFocusX() - location[0], detector.getFocusY() - location[1], false);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// The scale is sent again, marked settled, so scalable children can render for it.
		updateChildScale(true);
	}

	//
	// Layout
	//

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		// The content layout is measured without limits; it sizes itself from the grid at the
		// current scale.
		_contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The content is placed at the origin at its full scaled size; scrolling moves it, so
		// layout does not depend on the offset.
		_contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the largest offset, so the offset is clamped and children get their
		// new visible rects.
		clampScroll();
		updateChildViewports(false);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Scrollbars see the scaled content size, the same extent maxScrollX works from.
		return Math.round(contentWidthUnscaled() * getCurrentScale());
	}

	@Override
	protected int computeVerticalScrollRange() {
		return Math.round(contentHeightUnscaled() * getCurrentScale());
	}

	/**
	 * Lays its children out at their layout params (content units) times the current scale.
	 */
	private class ContentLayout extends ViewGroup {
		ContentLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Children are measured EXACTLY at their params times the scale: a width of 768 at
			// scale 1.25 gives 960.
			final float scale = getCurrentScale();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				int width = params.width >= 0 ? params.width : contentWidthUnscaled();
				int height = params.height >= 0 ? params.height : contentHeightUnscaled();
				child.measure(MeasureSpec.makeMeasureSpec(Math.round(width * scale), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Math.round(height * scale), MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(Math.round(contentWidthUnscaled() * scale), Math.round(contentHeightUnscaled() * scale));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			final float scale = getCurrentScale();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// GONE children get no layout.
				if (child.getVisibility() == GONE) {
					continue;
				}
				int left = 0;
				int top = 0;
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params instanceof MarginLayoutParams) {
					left = Math.round(((MarginLayoutParams) params).leftMargin * scale);
					top = Math.round(((MarginLayoutParams) params).topMargin * scale);
				}
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}

		@Override
		protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
			// Other params fail this check and are converted by generateLayoutParams when a child
			// is added, so childViewport and onLayout can read margins.
			return p instanceof MarginLayoutParams;
		}

		@Override
		protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
			return new MarginLayoutParams(p);
		}

		@Override
		protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
			// MATCH_PARENT is negative, so such children span the whole content in onMeasure.
			return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		@Override
		public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
			return new MarginLayoutParams(getContext(), attrs);
		}
	}
}
