/*
 * Cordova SystemWebView subclass that shows content inside a collection viewer and decides, for
 * each touch gesture, whether its events go to the web page or to a shared central gesture
 * detector. The constructor injects its dependencies. setContext must then run before initEngine,
 * which builds the client, installs the JavaScript bridge and picks an HTML contract.
 * preLoadContent and loadContent configure the view and load a URL, and onPageFinished opens it to
 * touch. onTouchEvent resets the per-gesture state on each down event, and routeEvent,
 * sendToCentral and cancelCurrentGestureForWebView hand events to the page or the central
 * detector. Copies of the latest down and up events are kept so other code can take them over.
 */
package com.elvifen.library.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.collectionview.gesture.VisibilityOverrider;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.web.WebViewUtils;
import com.elvifen.library.webview.DpsAbstractWebView.Direction;
import com.elvifen.library.webview.DpsAbstractWebView.ScrollListener;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * DPS SystemWebView class.
 */

public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {
    /**
     * Filled by the inject call in the constructor, so these fields can be used once construction
     * returns.
     */
    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    protected DpsGestureDetector _centralGestureDetector;

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected NetworkUtils _networkUtils;

    @Inject
    protected ThreadUtils _threadUtils;

    @Inject
    protected WebViewUtils _webViewUtils;

    @Inject
    protected ChromeCustomization _chromeCustomization;

    /**
     * Set only in initEngine. onTouchEvent and isViewerNavigationEnabled dereference it, so
     * initEngine must run before either is called.
     */
    private IHtmlContract _contract = null;
    protected DpsSystemWebViewClient _webViewClient = null;
    protected Uri _uri = null;
    protected boolean _loadCompleted = false;
    protected boolean _hasSentDownToWebView = false;
    /**
     * Reset to UNKNOWN on every down event. routeEvent treats any value other than CENTRAL,
     * UNKNOWN included, as the web view path.
     */
    private GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * These hold copies made with MotionEvent.obtain, owned by this view. A replaced copy is
     * recycled in resetGestureState and resetDownEvent, and the retrieve methods pass ownership to
     * the caller.
     */
    private MotionEvent _latestDownEvent = null;  // Latest MotionEvent.ACTION_DOWN event generated
    private MotionEvent _latestUpEvent = null;  // Latest MotionEvent.ACTION_UP event generated
    private boolean _hasInitializedViews = false;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Scratch buffer for getLocationOnScreen, reused by routeEvent and GestureMotionState.reset so
     * no array is allocated on each move.
     */
    private final int[] _viewLocation = new int[2];
    /**
     * Set by cancelCurrentGestureForWebView and cleared on the next down event. While it is set,
     * the rest of the gesture goes to the central detector.
     */
    protected boolean _webViewNavigationCancelled = false;
    /**
     * Makes the stored down event reach the central detector exactly once after a cancel, ahead of
     * the later events of that gesture.
     */
    private boolean _hasSentDownToCentral = false;
    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<>();
    /**
     * Raw screen coordinates of the last accepted touch event, written before the event is
     * dispatched.
     */
    private float _latestX, _latestY;

    protected CollectionContext _collectionContext;
    protected DynamicContentContext _contentContext;
    private String _id;
    protected boolean _isMigrated;
    protected IContentLifecycle _lifecycleDelegate;
    private DpsWebViewContext _dpsWebViewContext;

    protected boolean _scaleContentToFit;
    protected boolean _useTransparentBackground;
    protected boolean _userInteractionEnabled;

    private DpsSystemWebViewEngine _engine;
    /**
     * Layer type saved before a transparent-background load switches to software rendering.
     * _restoreLayerType is true from that save until onPageFinished restores it.
     */
    private int _priorLayerType;
    private boolean _restoreLayerType = false;

    public DpsSystemWebView(Context context) {
        super(context, null);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");

        // Filled through the generated members adapter, which also injects the SystemWebView
        // members.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Set the DpsWebViewContext associated with this WebView and read its settings
     */
    void setContext(DpsWebViewContext dpsWebViewContext) {
        // Must run before initEngine, which reads the collection context, content context,
        // migrated flag and id copied here.
        _dpsWebViewContext = dpsWebViewContext;
        _collectionContext = dpsWebViewContext.getCollectionContext();
        _contentContext = dpsWebViewContext.getContentContext();
        _id = dpsWebViewContext.getWebViewId();
        _isMigrated = dpsWebViewContext.isMigrated();
        _lifecycleDelegate = dpsWebViewContext.getLifecycleDelegate();
        _scaleContentToFit = dpsWebViewContext.scaleContentToFit();
        _useTransparentBackground = dpsWebViewContext.useTransparentBackground();
        _userInteractionEnabled = dpsWebViewContext.userInteractionEnabled();
    }

    public void initEngine(DpsSystemWebViewEngine engine) {
        _engine = engine;
        // The client is built before initViews because initViews installs it with
        // setWebViewClient.
        _webViewClient = new DpsSystemWebViewClient(engine, _collectionContext, _contentContext, _isMigrated);
        initViews(_id);

        // Migrated content gets MigratedHtmlContract. Other content gets JupiterHtmlContract,
        // which also receives the collection context.
        if (_isMigrated) {
            _contract = new MigratedHtmlContract(this);
        } else {
            _contract = new JupiterHtmlContract(this, _collectionContext);
        }
    }

    public DpsWebViewContext getDpsWebViewContext() {
        return _dpsWebViewContext;
    }

    /**
     * @return the WebViewType
     */
    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewContext.getWebViewType();
    }

    @Override
    public boolean canGoBack() {
        // Always false, so callers that check canGoBack never see any back history in this view.
        return false;
    }

    @Override
    public boolean actingVisible() {
        return _dpsWebViewContext.actingVisible();
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _dpsWebViewContext.getOnGestureListener();
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _dpsWebViewContext.getOnDoubleTapListener();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Runs only when the content is IN_VIEW and the input method is accepting text. Switching
        // to a software layer and straight back to a hardware layer leaves the view on a hardware
        // layer, whatever type it had before.
        if (_lifecycleDelegate != null && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                setLayerType(LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public void scrollBy(int x, int y) {
        // Scroll requests are dropped while the central detector reports a scale in progress, so
        // the page does not move during a pinch. scrollTo below follows the same rule.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The context's veto is checked first, then interaction and load state. Touches are
        // refused until onPageFinished has set _loadCompleted.
        if (_dpsWebViewContext.rejectOnTouchEvent(event)) {
            return false;
        }

        if (!_userInteractionEnabled || !_loadCompleted) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
            return false;
        }

        final int action = event.getActionMasked();

        boolean successfullyHandled = false;

        // A new down while a pointer is still being handled is ignored
        if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
            return false;
        }

        // A fresh array is used here rather than _viewLocation. A left edge at screen x 0 means
        // the view is not offset horizontally, so a second finger hands the gesture to the web
        // view.
        final int[] location = new int[2];
        getLocationOnScreen(location);

        if (action == MotionEvent.ACTION_POINTER_DOWN && location[0] == 0) {
            setGestureTarget(GestureTarget.WEBVIEW);
        }

        // Down marks the pointer as handled and resets all gesture state. Up clears that mark and
        // stores a copy of the event. Cancel only clears the mark.
        if (action == MotionEvent.ACTION_DOWN) {
            _centralGestureDetector.setDpsHandlingPointer(true);
            resetGestureState(event, location);
        } else if (action == MotionEvent.ACTION_UP) {
            _centralGestureDetector.setDpsHandlingPointer(false);

            setLatestUpEvent(MotionEvent.obtain(event));

            // Scroll-end listeners hear only about gestures that went to the web view and had a
            // vertical direction. yDirection is set only in routeEvent's non-central branch.
            if (_gestureTarget == GestureTarget.WEBVIEW &&
                _gestureMotionState.yDirection != Direction.NONE) {
                for (ScrollListener listener : _scrollListeners) {
                    listener.onScrollEnd(_gestureMotionState.yDirection);
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            _centralGestureDetector.setDpsHandlingPointer(false);
        }

        _latestX = event.getRawX();
        _latestY = event.getRawY();

        DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);
        // Three-way dispatch. If viewer navigation is enabled and not cancelled, routeEvent splits
        // the event. If it is disabled, the page gets the event directly. After a cancel, the
        // central detector gets the saved down event once and then every event.
        if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
            routeEvent(event);
            successfullyHandled = true;
        } else if (!_webViewNavigationCancelled) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
            successfullyHandled = super.onTouchEvent(event);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
            if (!_hasSentDownToCentral) {
                _hasSentDownToCentral = true;
                sendToCentral(_latestDownEvent);
            }

            sendToCentral(event);
            successfullyHandled = true;
        }

        return successfullyHandled;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The base class handles the scroll first, then the context is notified with the same
        // offsets.
        _dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * The caller takes ownership of the returned event, which may be null. The field is cleared so
     * the next down event does not recycle it.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent latestDownEvent = getLatestDownEvent();
        setLatestDownEvent(null);
        return latestDownEvent;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        // Below API 21, while a support action mode is active in a CollectionActivity, this
        // returns null and leaves the stored up event in place for a later call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, the up event is withheld while a support action mode is active
            Activity activity = _collectionContext.getActivity();

            if (activity instanceof CollectionActivity &&
                ((CollectionActivity) activity).isSupportActionModeActive()) {
                return null;
            }
        }

        MotionEvent latestUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        return latestUpEvent;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Delivers the event straight to the base WebView, skipping this class's routing. A null event
     * is logged and dropped.
     */
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True only once the content is scrolled away from its left edge. isOffsetY applies the same
     * test to the top edge.
     */
    public boolean isOffsetX() {
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        return _webViewClient;
    }

    /**
     * @return gesture event's target indicates that an event should be fed to DPS central gesture detector
     * or the web view gesture detector
     */
    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(final GestureTarget newGestureTarget) {
        // Logs and assigns only on a change. A null argument differs from every target this class
        // sets, so it throws from toString.
        if (_gestureTarget != newGestureTarget) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "setGestureTarget = %s", newGestureTarget.toString());
            _gestureTarget = newGestureTarget;
        }
    }

    public void preLoadContent() {
        // Zoom is on when the context carries data or the chrome customization allows pinch zoom
        // for HTML. The on-screen zoom buttons are always hidden.
        boolean zoomEnabled = _dpsWebViewContext.getData() != null ||
                _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.HTML);

        getSettings().setSupportZoom(zoomEnabled);
        getSettings().setBuiltInZoomControls(zoomEnabled);
        getSettings().setDisplayZoomControls(false);

        // Overview mode and the wide viewport are only ever switched on here, never off.
        if (_scaleContentToFit) {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }

        if (_useTransparentBackground) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public boolean loadContent(String url) {
        _uri = Uri.parse(url);

        // The prior layer type is saved only while no restore is pending. For example, a hardware
        // view loads twice before the page finishes: the second load sees _restoreLayerType true
        // and keeps the hardware type rather than saving the software one.
        if (_useTransparentBackground && !_restoreLayerType) {
            _priorLayerType = getLayerType();
            _restoreLayerType = true;
        }

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView loadContent: %s", _contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent()));
        if (_useTransparentBackground) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);  // Use a software layer while loading when the background is transparent
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
        // Always returns true once loadUrl has been called.
        super.loadUrl(url);
        return true;
    }

    public void unloadContent() {
        // Goes through loadUrl rather than loadContent, so _uri and the layer-type handling stay
        // as they are.
        loadUrl("about:blank");
    }

    public void onPageFinished() {
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s", _contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent()));
        // From here on onTouchEvent accepts touches. The saved layer type is restored once, and
        // the pending flag is cleared first.
        _loadCompleted = true;
        if (_restoreLayerType) {
            _restoreLayerType = false;
            setLayerType(_priorLayerType, null);
        }
        _dpsWebViewContext.onPageFinished();
    }

    /**
     * Add a listener to be notified of when a scroll gesture has ended
     *
     * @param listener - The listener to add
     */
    public void addScrollListener(ScrollListener listener) {
        // Null is ignored. Duplicates are kept in the list, so a listener added twice is notified
        // twice, and removeScrollListener removes one occurrence per call.
        if (listener != null) {
            _scrollListeners.add(listener);
        }
    }

    /**
     * Removes a listener that was previously added using
     * {@link DpsSystemWebView#addScrollListener(DpsAbstractWebView.ScrollListener)}
     *
     * @param listener - The listener to remove
     */
    public void removeScrollListener(ScrollListener listener) {
        if (listener != null) {
            _scrollListeners.remove(listener);
        }
    }

    void initViews(String id) {
        // Viewer config and file-URL access are applied once per view. The JavaScript interface
        // and both clients are installed again on every call.
        if (!_hasInitializedViews) {
            _hasInitializedViews = true;

            _webViewUtils.applyViewerConfig(this);

            // JavaScript in file:// URLs keeps the same-origin rules (the native bridge is added below)
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");

        // The bridge is exposed to page scripts under the given name. It receives a
        // JavascriptEventToViewerGesture that wraps this view, along with the contexts and the id.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(_collectionContext, _contentContext, new JavascriptEventToViewerGesture(this), id), "_adobedps_native_overlay");
        setWebViewClient(_webViewClient);
        setWebChromeClient(new DpsSystemWebChromeClient(_engine));
    }

    public boolean isViewerNavigationEnabled() {
        // Depends on initEngine having created _contract.
        return _contract.isViewerNavigationEnabled();
    }

    public void cancelCurrentGestureForWebView() {
        // Sets the flag so onTouchEvent sends the rest of the gesture to the central detector. The
        // page is sent a cancel copy of the saved down event, and that copy is recycled while the
        // original is kept for the central detector.
        _webViewNavigationCancelled = true;
        MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

        // send cancel event to web view gesture detector
        super.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public void setLatestDownEvent(MotionEvent latestDownEvent) {
        _latestDownEvent = latestDownEvent;
    }

    public MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    public void setLatestUpEvent(MotionEvent latestUpEvent) {
        _latestUpEvent = latestUpEvent;
    }

    /**
     * With a CENTRAL target, each move compares the view's screen x with the last one to set
     * xDirection. When the view crosses back over its down-time position and the page can scroll
     * that way, the target becomes WEBVIEW. For example, with offsetXPos 0 and prevXPos 40, a move
     * to -5 sets LEFT, and since 40 > 0 and -5 <= 0, willWebViewScroll decides.
     */
    private void routeEvent(MotionEvent event) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "routeEvent");
        if (_gestureTarget == GestureTarget.CENTRAL) {
            // check whether we got enough info to set Viewer Gesture Target
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);

                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = Direction.LEFT;

                    DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = LEFT");
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = Direction.RIGHT;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = RIGHT");
                }

                // once the view has moved back past its starting position, hand the gesture to the
                // web view if the web view can actually scroll in that direction
                if (_gestureMotionState.xDirection == Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos && _viewLocation[0] <= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                } else if (_gestureMotionState.xDirection == Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos && _viewLocation[0] >= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }

                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // Events still bound for the central detector go there. Up and cancel are also given
            // to the page, so its own gesture handling ends.
            if (_gestureTarget == GestureTarget.CENTRAL) {
                // send event to central gesture detector
                sendToCentral(event);

                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // also send cancel/up event to web view gesture detector
                    super.onTouchEvent(event);
                }
            } else {
                // the target has switched to the web view, so send the current event to it
                super.onTouchEvent(event);
            }
        } else {
            // On the web view path, vertical direction comes from raw y. An unchanged y keeps the
            // previous direction, and the event always goes to the page.
            if (event.getRawY() < _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = Direction.UP;
                DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = UP");
            } else if (event.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = Direction.DOWN;
                DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = DOWN");
            }

            _gestureMotionState.prevYPos = event.getRawY();
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        // This rewrites the passed event itself into screen coordinates, including the stored down
        // event when onTouchEvent forwards it.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    /**
     * The stored up event is recycled, the stored down event is replaced by a copy of this one,
     * the per-gesture flags are cleared, and motion tracking is re-based at the view's current
     * position.
     */
    private void resetGestureState(MotionEvent event, int[] location) {
        // Cleanup latest up event
        MotionEvent lastUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (lastUpEvent != null) {
            lastUpEvent.recycle();
        }

        // Cleanup latest down event
        resetDownEvent(event);
        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;
        _gestureMotionState.reset(event);
    }

    /**
     * LEFT scrolls unless scrollX + width equals the scroll range exactly. With range 1200 and
     * width 400, scrollX 800 gives false and scrollX 300 gives true. RIGHT scrolls unless scrollX
     * is 0, and NONE gives false.
     */
    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        boolean willScroll = false;

        // compute the width of the web content (including left and right margins potentially not displayed)
        int webContentWidth = computeHorizontalScrollRange();
        int webViewWidth = getWidth();

        // get the current X scroll position from the web view
        int webViewScrollXPos = getScrollX();

        // when moving left, the web view scrolls unless it is at the right most edge of the content
        if (gestureMotionState.xDirection == Direction.LEFT) {
            if (webViewScrollXPos + webViewWidth != webContentWidth) {
                willScroll = true;
            }
        }

        // when moving right, the web view scrolls unless it is at the left most edge of the content
        else if (gestureMotionState.xDirection == Direction.RIGHT) {
            if (webViewScrollXPos != 0) {
                willScroll = true;
            }
        }

        return willScroll;
    }

    private void resetDownEvent(MotionEvent event) {
        // The copy is taken before the old event is recycled, so the caller's event is never kept
        // or recycled here.
        MotionEvent lastDownEvent = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(event));

        if (lastDownEvent != null) {
            lastDownEvent.recycle();
        }
    }

    /**
     * Simple helper class for tracking the source of gestures during touch handling
     */
    private class GestureMotionState {
        /**
         * offsetXPos is the view's screen x at the down event and prevXPos the x at the last move.
         * The y fields hold raw touch y, and both directions stay NONE until movement is seen.
         */
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public float offsetYPos = 0;
        public float prevYPos = 0;

        public Direction xDirection;
        public Direction yDirection;

        public GestureMotionState() {
            xDirection = Direction.NONE;
            yDirection = Direction.NONE;
        }

        public void reset(MotionEvent event) {
            // Reads through the outer view's shared _viewLocation buffer and writes to the outer
            // _gestureMotionState, which is the only instance this class creates.
            getLocationOnScreen(_viewLocation);

            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            _gestureMotionState.offsetYPos = event.getRawY();
            _gestureMotionState.prevYPos = event.getRawY();

            xDirection = Direction.NONE;
            yDirection = Direction.NONE;
        }
    }
}
