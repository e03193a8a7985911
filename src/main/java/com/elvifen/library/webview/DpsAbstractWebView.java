/*
 * Abstract owner of one DpsCordovaWebView that drives it through the collection view's content
 * lifecycle. _lifecycleDelegate must be non-null before postConstructInitialize() runs. That
 * method builds the Cordova view, ties its release to fragment destruction and hides the content
 * behind a visibility blocker. loadContent() loads the URI or restores saved history once,
 * registers start/stop handlers that forward resume and pause, and lifts the blocker.
 * unloadContent() and forceNextReload() reset the load flags, while onPageFinished() marks the
 * content fully ready and applies any pending saved state.
 */
package com.elvifen.library.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.collectionview.gesture.VisibilityOverrider;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.delegates.IHtmlLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * This class manages a {@link DpsCordovaWebView} instance
 */
public abstract class DpsAbstractWebView implements
        HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider, IContent, IDpsWebViewCallback, IDpsWebViewSetting {

    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    protected ThreadUtils _threadUtils;
    @Inject
    protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;
    protected final boolean _isMigrated;
    protected final WebViewType _webViewType;

    protected final CollectionContext _collectionContext;
    protected final DynamicContentContext _contentContext;
    /**
     * Created in postConstructInitialize(). The same object serves as both the gesture listener
     * and the double-tap listener, and it is null until then.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Never assigned in this class, yet postConstructInitialize(), the reset methods and
     * onPageFinished() all dereference it.
     */
    protected IContentLifecycle _lifecycleDelegate = null;
    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;
    protected Uri _uri = null;
    /**
     * Pending URL fragment. loadContent() takes it with getAndSet(null), so it is appended to one
     * load only.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    /**
     * History bundle waiting to be applied. It takes priority over loading _uri and is cleared
     * once applied or on any reset.
     */
    private Bundle _savedState = null;
    protected final String _id;
    // Set true when load is attempted to avoid multiple loads
    protected boolean _hasLoadRequested = false;
    // Set true when the webview has finished (successfully or not) loading
    protected volatile boolean _hasLoadCompleted = false;
    // Setup webview on appear once until a disappear event occurs
    protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
    /**
     * Null before postConstructInitialize() and after releaseWebView(). The delegating methods
     * check it and quietly do nothing when it is null.
     */
    protected DpsCordovaWebView _dpsCordovaWebView = null;



    /**
     * Create new instance of DpsAbstractWebView
     *
     * @param collectionContext {@link CollectionContext} of CollectionFragment
     * @param contentContext    {@link DynamicContentContext} of the content
     */
    public DpsAbstractWebView(WebViewType webViewType, CollectionContext collectionContext,
                              DynamicContentContext contentContext, String identity, boolean isMigrated) {
        // Fills the @Inject fields from the application graph before any other setup.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s",
                contentContext != null ? DpsLog.getName(contentContext.getDynamicContent()) : null);
        _webViewType = webViewType;
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _id = identity;
        _isMigrated = isMigrated;
    }

    /**
     * Destroys the Cordova view, hands it back to the factory and drops the reference. A second
     * call finds null and does nothing.
     */
    public void releaseWebView() {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.handleDestroy();
            _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
            _dpsCordovaWebView = null;
        }
    }

    /**
     * Order matters: the Cordova view must exist before its layout params are set.
     * _lifecycleDelegate must already be set for the final blocker call. The context is configured
     * with this object in all five roles.
     */
    protected void postConstructInitialize() {
        // create initialization context
        DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);
        // config dps web view context
        dpsWebViewContext.config(this, this, this, this, this);

        _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);

        // Fills the parent in both directions.
        RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _dpsCordovaWebView.setLayoutParams(wvlp);

        _localGestureListener = new DpsWebViewGestureListener(this);

        // Releases the web view when the hosting fragment is destroyed.
        _collectionContext.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);
        // The content stays hidden until loadContent() calls makeVisible().
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    // Gesture Handling

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    // IContent interface

    @Override
    public View getView() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView() : null;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean result = false;
        if (_dpsCordovaWebView != null) {
            // Only software and hardware layers are accepted; LAYER_TYPE_NONE or any other value
            // returns false without touching the view.
            if (layerType == View.LAYER_TYPE_SOFTWARE || layerType == View.LAYER_TYPE_HARDWARE) {
                result = true;
                _dpsCordovaWebView.getView().setLayerType(layerType, null);
            }
        }

        return result;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // Reports no memory cost for any lifecycle state.
        return 0;
    }

    @Override
    public boolean actingVisible() {
        return true;
    }

    public int getVisibility() {
        // Reports INVISIBLE when there is no Cordova view.
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
    }

    // WebView class Delegates

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getWebViewClient() : null;
    }

    /**
     * Called when the view gains appearance from hide
     */
    public void dispatchOnAppear() {
        // compareAndSet makes appear and disappear alternate. After one appear, further appears
        // are ignored until a disappear or a reset sets the flag back to true.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            // The flag is already consumed here, so if the view is null, later appears stay
            // blocked until a disappear.
            DpsSystemWebView view = (DpsSystemWebView) getView();
            if (view != null) {
                getWebViewClient().dispatchOnAppear(view);
            } else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnAppear()");
            }
        }
    }

    /**
     * Called when the view lose appearance from show
     */
    public void dispatchOnDisappear() {
        // Fires only after a dispatched appear; a disappear with no appear pending is ignored.
        if (_canDispatchOnAppear.compareAndSet(false, true)) {
            DpsSystemWebView view = (DpsSystemWebView) getView();
            if (view != null) {
                getWebViewClient().dispatchOnDisappear(view);
            } else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnDisappear()");
            }
        }
    }

    /**
     * Load the specified URL
     *
     * @param url - URL string to load in the webview
     */
    public void loadUrl(final String url) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.loadUrl(url);
        }
    }

    /**
     * Returns whether a load has been requested, including one made by an earlier call. It returns
     * false when there is no Cordova view or the URI cannot be resolved.
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);
        boolean didLoad = false;
        if (_dpsCordovaWebView != null) {
            // Only the first call after a reset does the loading; repeat calls just lift the
            // visibility blocker again.
            if (!_hasLoadRequested) {
                _dpsCordovaWebView.preLoadContent();
                // Saved history wins over the URI: the load is marked requested and the bundle is
                // restored instead of loading _uri.
                if (_savedState != null) {
                    _hasLoadRequested = true;
                    internalRestoreState();
                } else if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                    // Append the pending named anchor, if any, as the URL fragment
                    final Uri.Builder builder = _uri.buildUpon();
                    // For example, a pending anchor intro makes the loaded URI end in #intro. The
                    // anchor is cleared here, so later loads do not reuse it.
                    builder.encodedFragment(_namedAnchor.getAndSet(null));
                    final String uriString = builder.build().toString();
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uriString);
                    // The Cordova view decides. If it refuses, the flag stays false and the next
                    // call tries the first-load path again.
                    _hasLoadRequested = _dpsCordovaWebView.loadContent(uriString);
                }

                // These pause/resume handlers are removed in unloadContent().
                _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
                _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
            }
            // Runs on every call that has a Cordova view, even when nothing was loaded.
            makeVisible();
            didLoad = _hasLoadRequested;
        }

        return didLoad;
    }

    public void reloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);
        // Resetting first makes loadContent() take its first-load path again.
        forceNextReload();
        loadContent();
    }

    /**
     * Resets the same flags as unloadContent() but keeps the page, the visibility state and the
     * start/stop handlers in place.
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _savedState = null;
        _canDispatchOnAppear.set(true);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);
        // make the content invisible again
        if (_dpsCordovaWebView != null) {
            // Hides the content again until the next loadContent().
            _lifecycleDelegate.addVisibilityBlocker(this);
            _dpsCordovaWebView.unloadContent();
        }
        // reset flags when discard/abort
        _hasLoadRequested = false;
        // These flags are reset even when there is no Cordova view.
        _hasLoadCompleted = false;
        _savedState = null;
        _canDispatchOnAppear.set(true);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        // remove handlers so pause and resume are not called on unloaded content
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
    }

    public void addScrollListener(ScrollListener scrollListener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.addScrollListener(scrollListener);
        }
    }

    public void removeScrollListener(ScrollListener scrollListener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.removeScrollListener(scrollListener);
        }
    }

    @Override
    public void onPageFinished() {
        // Marks the content fully ready; an HTML lifecycle delegate also gets its own
        // page-finished callback.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        if (_lifecycleDelegate instanceof IHtmlLifecycle) {
            ((IHtmlLifecycle) _lifecycleDelegate).onPageFinished();
        }

        // From now on restoreState() applies a bundle at once; any bundle stored earlier is
        // applied just below.
        _hasLoadCompleted = true;
        internalRestoreState();
    }


    public boolean hasLoadCompleted() {
        return _hasLoadCompleted;
    }

    public void scrollTo(int x, int y) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.getView().scrollTo(x, y);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // no op
    }

    @Override
    public boolean rejectOnTouchEvent(MotionEvent event) {
        // always returns false (do not reject event)
        return false;
    }

    @Override
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public ContentElement getContentElement() {
        return _contentContext == null ? null : _contentContext.getDynamicContent();
    }

    @Override
    public String getWebViewId() {
        return _id;
    }

    @Override
    public WebViewType getWebViewType() {
        return _webViewType;
    }

    @Override
    public boolean isMigrated() {
        return _isMigrated;
    }

    @Override
    public boolean scaleContentToFit() {
        return _scaleContentToFit;
    }

    @Override
    public boolean useTransparentBackground() {
        return _useTransparentBackground;
    }

    @Override
    public boolean userInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * Removes the blocker this object added in postConstructInitialize() or unloadContent().
     */
    void makeVisible() {
        _lifecycleDelegate.removeVisibilityBlocker(this);
    }

    // save the state of the webview (most importantly the history)
    public void saveState(Bundle outBundle) {
        // Does nothing once the view is released; the cast assumes the Cordova view's view is a
        // WebView.
        WebView wv = (WebView) getView();
        if (wv != null) {
            wv.saveState(outBundle);
        }
    }

    // restore the state of the webview (most importantly the history)
    public void restoreState(Bundle inState) {
        // The bundle is kept until it can be applied. Before the page finishes, onPageFinished()
        // or the next first load applies it.
        _savedState = inState;
        if( _hasLoadCompleted) {
            internalRestoreState(); // Only if load has finished!
        }
    }

    /**
     * _savedState is cleared only after a restore succeeds, so the bundle survives while there is
     * no view.
     */
    private void internalRestoreState() {
        if (_savedState != null) {
            final WebView wv = (WebView) getView();
            if (wv != null) {
                wv.restoreState(_savedState);
                _savedState = null;
            }
        }
    }

    public interface ScrollListener {
        void onScrollEnd(Direction dir);
    }

    public enum Direction {
        NONE,
        LEFT,
        RIGHT,
        UP,
        DOWN,
    }


    /**
     * Skipped during configuration changes, so recreating the activity neither resumes nor pauses
     * the page. Also skipped once the view is released.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_collectionContext.getActivity().isChangingConfigurations()
                    && _dpsCordovaWebView != null) {
                _dpsCordovaWebView.onResume();
            }
        }
    };
    /**
     * Mirrors the started handler, forwarding pause under the same conditions.
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_collectionContext.getActivity().isChangingConfigurations()
                    && _dpsCordovaWebView != null) {
                _dpsCordovaWebView.onPause();
            }
        }
    };
    /**
     * Registered in postConstructInitialize() so the Cordova view is freed along with the
     * fragment.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            releaseWebView();
        }
    };
}
