/*
 * Drives one HTML article page inside a collection view. The constructor resolves the article's
 * HTML URI and registers signal handlers. The first lifecycle state other than EXIT_FAR creates an
 * HtmlAssetView through the ContentFactory and places its WebView in a container that stretches
 * each child to the container's own size. Handlers react to the fragment starting, to the
 * collection element's scroll position changing and to the article's named anchor changing;
 * unloadController removes them and releases the asset view. Reaching focus distance zero records
 * open and view events, leaving it persists the collection element, and saved instance state goes
 * to the asset view when one is loaded.
 */
package com.elvifen.library.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.ContentFactory;
import com.elvifen.library.content.HtmlAssetView;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.ChangeSignalMessage;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

public class HtmlArticleContentViewController extends AbstractArticleContentViewController implements DpsAbstractWebView.ScrollListener {

    /**
     * Filled by the application graph injection in the constructor, which must run before
     * _articleViewUtils is first used there.
     */
    @Inject ContentFactory _contentFactory;
    @Inject ArticleViewUtils _articleViewUtils;

    /**
     * Distance in pages from the focused article, where 0 means this page has focus; the
     * constructor always overwrites the initial value.
     */
    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;

    private final Uri _webViewUri;
    private final DynamicContentContext _contentContext;
    private final HtmlAssetViewContainer _webViewContainer;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;

    /**
     * Null until setContentLifecycle first receives a state other than EXIT_FAR, and null again
     * after unloadController, so every handler checks it before use.
     */
    private HtmlAssetView _htmlAssetView = null;
    private final Signal.Handler<Void> _fragmentStartedHandler;

    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<String> message) {
            Object sender = message.getSender();
            // Ignores changes whose sender is not an Article, and changes that arrive while no
            // asset view is loaded.
            if (sender instanceof Article && _htmlAssetView != null) {
                // Takes the anchor from the sending Article through getAndResetNamedAnchor and
                // passes it to the loaded asset view.
                String anchor = ((Article)sender).getAndResetNamedAnchor();
                _htmlAssetView.navToNamedAnchor(anchor);
            }
        }
    };

    private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // Lower ready states are ignored; only FULL marks the page ready and restores the
            // saved scroll position.
            if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
                setReadyToDisplay(true);

                if (_htmlAssetView != null) {
                    _htmlAssetView.scrollToLastSavedPosition();
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                // Only the "scrollPosition" property is handled, and its origin is cast to a
                // NavigationController.ScrollDescriptor.
                if ("scrollPosition".equals(change.getPropertyName())) {
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)change.getOrigin();
                    // Skips changes that this asset view caused itself, so the view that just
                    // scrolled is not moved back to the saved position; other callers make it
                    // re-apply that position.
                    if (desc.caller != _htmlAssetView && _htmlAssetView != null) {
                        _htmlAssetView.scrollToLastSavedPosition();
                    }
                }
            }
        }
    };


    public HtmlArticleContentViewController(CollectionContext collectionContext,
                                            DynamicContentContext contentContext,
                                            int distanceFromFocusArticle,
                                            SignalFactory signalFactory,
                                            CollectionEvents collectionEvents,
                                            ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);
        // Must come before the URI lookup below, which needs the injected _articleViewUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentContext = contentContext;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
        _webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Each time the fragment starts, a page that is still focused records its open and
                // view events again.
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        
        // These three registrations are undone in the same order by unloadController.
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        _contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

        // A controller created already in focus records its events at once, because
        // setDistanceFromFocusArticle only does so when the distance changes.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    @Override
    public View getView() {
        return _webViewContainer;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        // Jupiter HTML articles fill their parent. Other articles are scaled to fit inside
        // maxDimensions; with null dimensions the layout params are left unchanged.
        if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent())) {
            _webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else if (maxDimensions != null) {
            // Determine the best layout for the element within given maximum dimensions:
            Dimension articleDimensions = ((Article)_contentContext.getDynamicContent()).getDimensions();
            float widthFactor = (float)maxDimensions.width / articleDimensions.width;
            float heightFactor = (float)maxDimensions.height / articleDimensions.height;
            // Takes the smaller factor so both sides fit. Example: max 1000x800 and article
            // 500x500 give factors 2 and 1.6, so the container becomes 800x800.
            float fitFactor = Math.min(widthFactor, heightFactor);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(articleDimensions.width * fitFactor),
                                                                       (int)(articleDimensions.height * fitFactor));
            _webViewContainer.setLayoutParams(params);
        }
    }

    /**
     * Persists first, then detaches the asset view: the scroll listener is removed, the lifecycle
     * is sent to exit-far, the WebView is released and the container is emptied. With no asset
     * view loaded, only persisting and handler removal run. It is also reached from
     * setContentLifecycle with EXIT_FAR.
     */
    @Override
    public void unloadController() {
        // Ensure state is persisted:
        _contentContext.getCollectionElement().backgroundPersist();

        // Break the relation between the controller and its content view/asset:
        if (_htmlAssetView != null) {
            _htmlAssetView.removeScrollListener(this);
            _htmlAssetView.getLifecycleDelegate().onExitFar();
            _htmlAssetView.releaseWebView();
            _htmlAssetView = null;
            _webViewContainer.removeAllViews();
        }

        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _contentContext.getDynamicContent().getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser) {
        // no-op
    }

    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        // Leaving focus (for example 0 to 2) persists the collection element. Gaining focus from
        // another distance (for example 1 to 0) calls onFocus. Staying at 0 does neither.
        if (_distanceFromFocusArticle == 0 && distance != 0) {
            _contentContext.getCollectionElement().backgroundPersist();
        }
        else if (_distanceFromFocusArticle != distance && distance == 0) {
            onFocus();
        }

        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;
    }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded) {
        // notify the loaded asset view when a visible fragment gets removed
        if (_isFragmentAdded && !isFragmentAdded && _visibleToUser && _htmlAssetView != null && _htmlAssetView.hasLoadCompleted()) {
            _htmlAssetView.dispatchOnDisappear();
        }

        super.setFragmentAdded(isFragmentAdded);
    }

    private void onFocus() {
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        // The open event needs a parent collection element and is skipped without one; the article
        // view is always tracked.
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }

        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // no-op
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        // Returns true without looking at the location.
        return true;
    }

    @Override
    public void updateWindowSize(WindowSize maxSize) {
        // Claims only the center location of the window.
        maxSize.consumeCenterLocation();
    }

    @Override
    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        // EXIT_FAR unloads everything and never reaches the switch below; every other state first
        // makes sure an asset view exists.
        if (lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR) {
            unloadController();
        }
        else {
            if (_htmlAssetView == null) {
                _htmlAssetView = _contentFactory.getContentForHtmlUri(_collectionContext,
                                                                      _contentContext,
                                                                      _webViewUri,
                                                                      ((Article)_contentContext.getDynamicContent()).isMigrated());
                WebView webView = (WebView)_htmlAssetView.getView();
                // When the content context disables WebView caching, the freshly obtained WebView
                // has its cache cleared.
                if (!_contentContext.isWebViewCachingEnabled()) {
                    webView.clearCache(true); // don't use any cached content
                }
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _htmlAssetView.addScrollListener(this);
                _webViewContainer.addView(webView);
                _htmlAssetView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
                // Called directly once, because the content may already be fully ready before the
                // handler is added and would then not be signalled.
                _readyHandler.onDispatch(_htmlAssetView);
            }

            switch (lifecycleState) {
                case IN_VIEW:
                    _htmlAssetView.getLifecycleDelegate().onInView();
                    break;
                case NEAR:
                    _htmlAssetView.getLifecycleDelegate().onNear(0, location);
                    break;
                case FAR:
                    _htmlAssetView.getLifecycleDelegate().onFar(0, location);
                    break;
                case OUTSIDE:
                    _htmlAssetView.getLifecycleDelegate().onOutside();
                    break;
                default:
                    // Any lifecycle state besides IN_VIEW, NEAR, FAR and OUTSIDE ends here with an
                    // exception.
                    throw new IllegalStateException("Unhandled lifecycle state: " + lifecycleState);
            }
        }
    }

    @Override
    public void setContentScaleToDefault() {
        // no-op
    }


    //--------------------------------------------------- DpsAbstractWebView.ScrollListener -----------------------------------

    @Override
    public void onScrollEnd(DpsAbstractWebView.Direction yDirection) {
        // Only vertical scroll ends are tracked; other directions are ignored.
        if ((yDirection == DpsAbstractWebView.Direction.DOWN) || (yDirection == DpsAbstractWebView.Direction.UP)) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }


    //--------------------------------------- Fragment state ------------------------------------------------------------------

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedState = super.onSaveInstanceState();

        if (_htmlAssetView != null) {
            // Creates a bundle when the superclass returned none, so the asset view has somewhere
            // to write its state; with no asset view the superclass result, possibly null, is
            // returned as is.
            if (savedState == null) {
                savedState = new Bundle();
            }

            _htmlAssetView.saveState(savedState);
        }

        // Logs the controller and bundle hash codes, using 0 for a null bundle.
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onSaveInstanceState(%x)", hashCode(), (savedState != null ? savedState.hashCode() : 0));
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onRestoreInstanceState(%x)", hashCode(), (savedInstanceState != null ? savedInstanceState.hashCode() : 0));

        // A bundle that arrives before the asset view exists is not applied here.
        if (_htmlAssetView != null && savedInstanceState != null) {
            _htmlAssetView.restoreState(savedInstanceState);
        }
    }

    /**
     * Measures itself at the full sizes it is given, measures each child at most that large, and
     * lays out every child that is not GONE across its whole area from the top-left corner.
     */
    private static class HtmlAssetViewContainer extends ViewGroup {
        public HtmlAssetViewContainer(Activity activity) {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // get our max allowed width and height
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            // set our max width and height (required)
            setMeasuredDimension(maxWidth, maxHeight);

            // loop through children and constrain them to our width and height
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                              MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getWidth();
            int height = getHeight();

            // loop through children and place them in the top-left corner, using our width and height
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    child.layout(0, 0, width, height);
                }
            }
        }
    }
}
