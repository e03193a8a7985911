package com.elvifen.library.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.collectionview.view.CollectionDrawerLayout;
import com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ArticleScrollPosition;
import com.elvifen.library.model.ScrollPosition;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.CalledFromWrongThreadException;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.webview.DpsAbstractWebView;
import com.elvifen.library.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Wrapper (container) for embedding HTML content into a Fragment.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {
	
	//==============================================================================================
	// Member Variables 	
	//==============================================================================================
	private boolean _forceRejectGesture = false;

	private final LoadPriority.ContentType _contentType;
	
	// Thread
	@Inject
	ThreadUtils _threadUtils;

	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	
	@Inject
	ChromeCustomization _chromeCustomization;
	
	//==============================================================================================
	// Construction & Init 	
	//==============================================================================================
	@SuppressWarnings("ConstantConditions")
    public HtmlAssetView(CollectionContext collectionContext,
            DynamicContentContext contentContext, Uri uri,
            LoadPriority.ContentType contentType, String namedAnchor, SignalFactory signalFactory,
            boolean isAssetPreMigrated) {
		// The base constructor runs before the null check on the uri, so it never sees this view's
		// own fields set.
		super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, contentContext, "HTMLArticle", isAssetPreMigrated);
		
        // A null uri is rejected here, before any of this view's fields are assigned.
        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }
		
        _contentType   = contentType;
        
        // The anchor is stored before the constructor ends so the final check can skip restoring
        // the saved scroll position when an anchor is given.
        _namedAnchor.set(namedAnchor);
        
		_uri           = uri;
		
		//Optional not-random values
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(
        		this, _contentType, signalFactory, _threadUtils);
        
        // Runs only after the uri, flags and lifecycle delegate have all been assigned.
        postConstructInitialize();
        
        getView().setContentDescription(_contentContext.getDynamicContent().getTitle());
        
        //If we are _NOT_ navigating to a specific place in the content automatically jump to the last saved position
        if(_namedAnchor.get() == null) {
        	scrollToLastSavedPosition();
        }
    }

	//TODO: Consider moving this method into IContent or DpsAbstractWebView or do something similar so it is common across different types like audio, video, magazine, etc.
	@SuppressLint("NewApi")
    public void navToNamedAnchor(String fragmentName) {
		// Only allowed on the main thread; any other thread gets a CalledFromWrongThreadException.
		if(_threadUtils.isMainThread() == false)
        {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
        // Escape the anchor so it can't break out of the JavaScript string literal
        String escapedName = (fragmentName == null) ? null
                : fragmentName.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled and quotes escaped, so the name a"b becomes a\"b and the hash is
        // set to a"b. A null name is concatenated as the text null.
        String javascriptString = "window.location.hash=\""+escapedName+"\";";
		
		// Below KITKAT the hash is set in place through a javascript: URL. On newer versions the
		// escaped script is not used; the anchor is stored and the content reloaded so the load
		// applies it.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            loadUrl( "javascript:" + javascriptString );
		} else {
            //Keep track of specified anchor
			_namedAnchor.set(fragmentName);
            reloadContent();
		}
	}
	
	/**
	 * Save scroll position so when we navigating throughout the collection a jump is set so we will
	 * be back to this index when navigating back
	 *
	 * The scroll position returned by the webview is divided by the web view client's
	 * current scale factor before it is saved.
	 */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Positions are saved only for a real change, after a load was requested, and while both
        // the content context and the web view exist.
        if ((l != oldl || t != oldt) && _hasLoadRequested && (_contentContext != null)
                && (_dpsCordovaWebView != null)) {
            // The offset is stored unscaled, e.g. t = 300 at scale factor 1.5 saves 200. The
            // initial scale factor is stored with it.
            final float yScroll = t / getWebViewClient().getScaleFactor();
            ScrollPosition scrollPosition =
                    new ArticleScrollPosition((int) yScroll, getWebViewClient().getInitialScaleFactor());
            _contentContext.getCollectionElement().setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
            DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t,
                    scrollPosition);
        }
    }

 	@Override
    public boolean rejectOnTouchEvent(MotionEvent event) {
        // The decision is made only on ACTION_DOWN, and every later event of the same gesture
        // returns that same value. A touch starting left of SWIPE_OPEN_THRESHOLD is rejected
        // unless the drawer is hidden.
        boolean _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

    	// Reject the gesture if it starts in the drawer's swipe-open area.
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	    //If the drawer is disabled or the touch is outside the swipe-open area:
            if (_isDrawerDisabled || !(event.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD)) {
                _forceRejectGesture = false;
            } else {
                _forceRejectGesture = true;
            }
    	}
    	
    	return _forceRejectGesture;
    }

    @SuppressWarnings("ConstantConditions")
    public void scrollToLastSavedPosition() {
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition)_contentContext.getCollectionElement().getScrollPosition();

        // Nothing was saved, so the view stays where it is.
        if (scrollPosition == null) {
            return;
        }

        // A percentage needs the page height, which is queried asynchronously. The result is
        // stored as a pixel position, and this method is then called again to apply it.
        if (scrollPosition.isPercentage()) {
            final WebView webView = (WebView)getView();
            webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String offsetString) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", offsetString, _contentContext.getDynamicContent().getName());
                    Integer scrollHeight = Integer.parseInt(offsetString);
                    // A zero or negative height leaves the saved position unchanged and does not
                    // scroll.
                    if (scrollHeight > 0) {
                        // The fraction offset is a percentage, e.g. 50 with scrollHeight 4000
                        // gives 2000.
                        double percent = scrollPosition.getFractionOffset()/100.0;
                        int yScroll = (int)Math.round((double)scrollHeight * percent);
                        ArticleScrollPosition newScrollPosition =
                            new ArticleScrollPosition(yScroll, getWebViewClient().getScaleFactor());
                        _contentContext.getCollectionElement().setScrollPosition(newScrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                        scrollToLastSavedPosition();
                    }
                }
            });
        } else {
            int yPosition = scrollPosition.getPixelOffset();

            // normalize the yPosition via the scale factor
            float scaleFactor = scrollPosition.getScaleFactor();
            // A NaN scale factor falls back to 1.0. Otherwise this reverses the division done when
            // saving, e.g. 200 at 1.5 scrolls to 300.
            boolean isValidScaleFactor = Float.isNaN(scaleFactor) == false;
            float multiplier = (isValidScaleFactor == true) ? scaleFactor : 1.0f;
            int yPositionNormalized = (int) (yPosition * multiplier);

            DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", yPositionNormalized, multiplier, yPosition);
            scrollTo(0, yPositionNormalized);
        }
    }

}
