/*
 * Base controller for one entity shown in a collection view. It tracks its content element, its
 * visibility and its distance from the focused element, positions its view for horizontal paging,
 * and layers splash screen, paywall and update pill overlays onto the EntityView that a subclass
 * supplies. Subclasses provide the view, the download and load state and the lifecycle handling,
 * and they call onFinishedDownloading and onFinishedLoading to fire the matching signals. The
 * update signal handlers route into updateUpdatePill, which either applies an update at once or
 * schedules showing or hiding the pill on the UI thread; applying an update restarts the
 * collection activity at the top-level content.
 */
package com.elvifen.library.collectionview.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.browseview.view.UpdatePill;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.paywall.PaywallView;
import com.elvifen.library.collectionview.view.EntityView;
import com.elvifen.library.collectionview.view.SplashScreenView;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * This class should be extended by container controllers.
 * It provides a shared template for common operations.
 */
public abstract class AbstractEntityViewController {


    //
    // PROPERTIES
    //

    @Inject AuthenticationModel _authenticationModel;
    /**
     * Read only by updateUpdatePill for the "AutoApplyUpdate" flag, which defaults to false when
     * unset.
     */
    @Inject PreferencesService _preferencesService;
    /**
     * Its HUD visibility decides whether showUpdatePill pushes the pill below the action bar and
     * status bar.
     */
    @Inject ChromeCustomization _chromeCustomization;

    /**
     * Changed only through setContentElement, so the HUD is told of a new focus content whenever
     * this controller is focused.
     */
    private ContentElement _contentElement = null;

    /**
     * Never reassigned; getWindowSize hands out this same instance.
     */
    private WindowSize _windowSize = new WindowSize();
    /**
     * Null until setMaxDimensions receives non-null dimensions; later it holds the last dimensions
     * applied to the view's layout.
     */
    protected Dimension _maxDimension = null;

    //keep track for lifecycle change propagation
    private boolean _isVisible  = false;
    /**
     * Set once by unloadController; volatile so a thread other than the writer sees the change.
     */
    protected volatile boolean _isDestroyed = false;
    /**
     * Defaults to true; while false, reaching distance 0 does not update the HUD focus.
     */
    protected boolean _isFragmentAdded = true;
    /**
     * Integer.MAX_VALUE stands for "not near focus"; 0 means this is the focused element, which
     * isFocused relies on.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private int _viewableElementIndex = -1;

    private SplashScreenView _splashScreenView = null;
    /**
     * Ensures the splash title and content element are set at most once, however often
     * showSplashScreen(true) runs.
     */
    private boolean _splashScreenMetadataShown = false;
    private PaywallView _paywallView = null;
    protected UpdatePill _updatePill = null;
    /**
     * Records the requested pill state. It is flipped before the UI-thread task runs, so repeated
     * updateUpdatePill calls don't queue duplicate show or hide tasks.
     */
    protected boolean _isUpdatePillShown = false;

    protected volatile boolean _preventContentLoading = false;

    /**
     * Rebuilds the collection from scratch: it resets the top-level content's scroll position and
     * relaunches CollectionActivity with a LoadAt aimed at that content. NEW_TASK|CLEAR_TASK
     * clears the existing task first; applyUpdate posts this to the UI thread.
     */
    private final Runnable _resetWorld = new Runnable() {
        @Override
        public void run() {
            CollectionElement tlc = MainApplication.getPublication().getCurrent().getTopLevelContent();
            tlc.resetScrollPosition();
            LoadAt nav = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, tlc.getId());

            Intent intent = new Intent(_collectionContext.getActivity(), CollectionActivity.class);
            intent.putExtra("load_at", nav);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            _collectionContext.getActivity().startActivity(intent);
        }
    };

    protected final CollectionContext _collectionContext;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;
    protected final CollectionElement _collectionElement;

    /**
     * Created per instance in the constructor; only the loading and layout signals have accessors
     * here, so the downloading signal is dispatched but not exposed.
     */
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;
    protected final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLayoutSignal;


    //
    // DELEGATES
    //

    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> propertyChanges) {
            for(PropertyChange<UnversionedReference<ContentElement>> propertyChange : propertyChanges) {
                // Only version properties matter. The pill is re-evaluated once per matching
                // change, so a list that changes both latestVersion and currentVersion calls
                // updateUpdatePill twice.
                if("latestVersion".equals(propertyChange.getPropertyName()) ||
                        "currentVersion".equals(propertyChange.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Same filtering as the top-level content handler, applied to the publication's reference.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> propertyChanges) {
            for(PropertyChange<UnversionedReference<Publication>> propertyChange : propertyChanges) {
                if("latestVersion".equals(propertyChange.getPropertyName()) ||
                        "currentVersion".equals(propertyChange.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };


    //
    // INITIALIZATION
    //

    public AbstractEntityViewController(CollectionContext context,
                                        CollectionElement collectionElement,
                                        ContentElement contentElement,
                                        int distanceFromFocusElement,
                                        int viewableElementIndex,
                                        boolean preventContentLoading,
                                        ViewFactory viewFactory,
                                        BackgroundExecutor backgroundExecutor,
                                        ThreadUtils threadUtils,
                                        DeviceUtils deviceUtils,
                                        SignalFactory signalFactory) {

        // Only the context is checked here, yet contentElement must also be non-null, since
        // setContentElement logs its entity id.
        if(context == null) throw new IllegalArgumentException("Context must not be null");
        _collectionContext = context;

        _distanceFromFocusElement = distanceFromFocusElement;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventContentLoading;

        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;

        _collectionElement = collectionElement;

        _finishedDownloadingSignal = signalFactory.createSignal();
        _finishedLoadingSignal = signalFactory.createSignal();
        _finishedLayoutSignal = signalFactory.createSignal();

        // Runs last so that isFocused can already read the context and the distance; a controller
        // built at distance 0 inside the focus fragment sets the HUD focus during construction.
        setContentElement(contentElement);
    }


    /**
     * Re-lays out the view only when the dimensions or the paging index change, and getView must
     * return a view by then. Example: width 1024 and index 2 give leftMargin 2048, which places
     * the view on the third page. Null dimensions skip the layout but still record the index.
     */
    void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        if(maxDimensions != null && (!maxDimensions.equals(_maxDimension) || _viewableElementIndex != viewableElementIndex)) {
            _maxDimension = maxDimensions;

            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
            layoutParameters.leftMargin = _maxDimension.width * viewableElementIndex; //set content location for paging

            View view = getView();
            view.setLayoutParams(layoutParameters);
        }

        // Stored after the layout check so the comparison above sees the old index.
        if(_viewableElementIndex != viewableElementIndex) {
            _viewableElementIndex = viewableElementIndex;
        }
    }

    /**
     * Visibility is always updated, but the HUD is notified only on a change into distance 0 while
     * the fragment is added; repeating 0 doesn't notify again.
     */
    void setDistanceFromFocusCollectionElement(int distanceFromFocusCollectionElement, boolean isVisible) {
        _isVisible = isVisible;

        if(distanceFromFocusCollectionElement != _distanceFromFocusElement) {
            _distanceFromFocusElement = distanceFromFocusCollectionElement;

            if(_distanceFromFocusElement == 0 && _isFragmentAdded) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    public void setFragmentAdded(boolean isFragmentAdded) {
        _isFragmentAdded = isFragmentAdded;
    }

    protected void setContentElement(ContentElement contentElement) {
        // Reference comparison, so a distinct but equal element still counts as a change and is
        // logged.
        if(_contentElement != contentElement) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) setContentElement %s", getClass().getSimpleName(), hashCode(), contentElement.getEntityId());
            _contentElement = contentElement;

            if(isFocused()) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    /**
     * No-op hook in the base class.
     */
    void setArticleScaleToDefault() {
        //empty
    }

    void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {
        //empty
    }

    void setImmediateVisibility(boolean isVisible) {
        _isVisible = isVisible;
    }


    /**
     * Marks this controller as destroyed and no longer visible.
     * It must be called only once; a second call throws an IllegalStateException.
     */
    public void unloadController() {
        if(_isDestroyed) {
            throw new IllegalStateException("Controller is already destroyed. Should not be destroyed twice.");
        }

        _isDestroyed = true;
        // Resetting the distance makes isFocused return false after destruction.
        _distanceFromFocusElement = Integer.MAX_VALUE;
        _isVisible = false;
    }


    //
    // ACCESSORS
    //

    WindowSize getWindowSize() {
        return _windowSize;
    }

    int getViewableElementIndex() {
        return _viewableElementIndex;
    }


    //
    // ACTIONS
    //

    protected boolean isVisible() {
        return _isVisible;
    }

    protected boolean isFocused() {
        // Both conditions must hold: distance 0 inside its own fragment, and that fragment is the
        // activity's focus fragment.
        return _distanceFromFocusElement == 0 && _collectionContext.getFragment() == _collectionContext.getActivity().getFocusCollectionFragment();
    }

    void updateWindowSize(WindowSize remainingSize) {
        // The base consumes one vertical slice of the remaining window; subclasses can override
        // this to take a different share.
        remainingSize.consumeVerticalSlice();
    }

    void onLifecycleUpdateStarting() {
        //empty
    }

    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // The base always reports that its estimate was added.
        return true;
    }

    void setPreventContentLoading(boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    /**
     * Final so subclasses cannot skip the dispatch; the log shows null when no content element is
     * set.
     */
    protected final void onFinishedDownloading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s", _contentElement == null ? null : _contentElement.getName());
        _finishedDownloadingSignal.dispatch(this);
    }

    protected final void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s", _contentElement == null ? null : _contentElement.getName());
        _finishedLoadingSignal.dispatch(this);
    }

    Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }

    Signal<AbstractEntityViewController> getFinishedLayoutSignal() {
        return _finishedLayoutSignal;
    }


    //
    // ABSTRACT METHODS
    //

    abstract public EntityView getView();

    abstract boolean hasFinishedDownloading();

    abstract boolean hasFinishedLoading();

    /**
     * Subclasses apply the lifecycle state for the given window location here.
     */
    abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState);

    // Splash Screen
    protected String getSplashScreenTitle() {
        return null;
    }

    protected String getPaywallTitle() {
        return null;
    }

    protected String getAuthor() {
        return null;
    }

    /**
     * Created lazily. When a paywall exists, the splash is inserted at the paywall's index, which
     * keeps the paywall above it; otherwise it is appended on top. Later calls only make it
     * visible again.
     */
    protected void showSplashScreen(boolean showMetadata) {
        if(_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), getView());
            getView().addView(_splashScreenView, _paywallView == null ? -1 : getView().indexOfChild(_paywallView));
        } else {
            _splashScreenView.setVisibility(View.VISIBLE);
        }

        if(showMetadata && !_splashScreenMetadataShown) {
            _splashScreenMetadataShown = true;

            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setContentElement(_contentElement);
        }
    }

    protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
            // Animates only when visible and attached to a window; otherwise it hides at once with
            // no animation.
            if (_isVisible && _splashScreenView.isAttachedToWindow()) {
                _splashScreenView.animate(animationType);
            } else {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
    }

    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    /**
     * The first call creates, fills and appends the paywall above every child. If visible, it
     * fades in over 500 ms and hides the splash afterwards; if not, the splash is hidden at once.
     * Later calls only re-show it. Every call refreshes the auth state, marks the paywall shown
     * and dispatches the layout signal.
     */
    protected void showPaywall() {
        if(_paywallView == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).showPaywall for %s", getClass().getSimpleName(), hashCode(), _contentElement.getEntityId());
            _paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(), getView(), _collectionElement.getCollection(), _contentElement);

            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setContentElement(_contentElement);

            getView().addView(_paywallView, -1);

            if(_isVisible) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                alphaAnimation.setDuration(500);
                // Keeps the view at full opacity after the fade ends.
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setRepeatCount(0);
                // setAnimation does not start an animation by itself; a start time taken from the
                // animation clock lets it run on the next draw.
                alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the finished fade so the fill-after transform no longer stays
                        // attached to the view.
                        _paywallView.clearAnimation();

                        if (_splashScreenView != null) {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                _paywallView.setAnimation(alphaAnimation);
            } else if(_splashScreenView != null) {
                _splashScreenView.setVisibility(View.GONE);
            }
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }

        _paywallView.updateAuthenticationState();

        _collectionElement.setPaywallShown(true);
        _finishedLayoutSignal.dispatch(this);
    }

    /**
     * Uses the same visible-and-attached rule as hideSplashScreen; the paywall-shown flag is
     * cleared even when no paywall was ever created.
     */
    protected void hidePaywall() {
        if(_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if(_isVisible && _paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }

        _collectionElement.setPaywallShown(false);
    }

    /**
     * The top margin is adjusted only when the pill is created, so repeated shows don't stack
     * offsets. Example: with the default HUD, an action bar of 56 and a status bar of 24 add 80 to
     * the pill's existing top margin.
     */
    private void showUpdatePill() {
        if(_updatePill == null) {
            _updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, -1);

            int topMargin = 0;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_updatePill.getLayoutParams();

            //Get how we're hiding the action bar/chrome
            ChromeCustomization.HudVisibility visibility = _chromeCustomization.getHudVisibility();

            //With the default HUD, leave room for the action bar and status bar
            if(visibility == ChromeCustomization.HudVisibility.DEFAULT) {
                topMargin = _deviceUtils.getActionBarHeight(_collectionContext.getActivity()) + _deviceUtils.getStatusBarHeight();
            }
            mlp.setMargins(mlp.leftMargin, mlp.topMargin + topMargin, mlp.rightMargin, mlp.bottomMargin);

            _updatePill.setVisibility(View.VISIBLE);
        } else {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }

    private void hideUpdatePill() {
        if(_updatePill != null) {
            _updatePill.setVisibility(View.GONE);
        }

    }

    /**
     * Overridable hook; the base simply asks whether an update can be applied.
     */
    protected boolean needsUpdatePill() {
        return hasAppliableUpdate();
    }

    protected boolean hasAppliableUpdate() {
        // Only the top-level element offers updates, and it needs either a publication update or a
        // drawer collection element update.
        return _collectionContext.isTopLevelElement() &&
                (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate());
    }

    /**
     * Synchronized so concurrent callers read and flip _isUpdatePillShown consistently. Auto-apply
     * takes precedence and leaves the pill flag untouched; view changes are posted to the UI
     * thread.
     */
    protected synchronized void updateUpdatePill() {
        boolean needsPill = needsUpdatePill();

        if(needsPill && _preferencesService.getBoolean("AutoApplyUpdate", false)) {
            applyUpdate();
        } else if(needsPill && !_isUpdatePillShown) {
            _isUpdatePillShown = true;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdatePill();
                }
            });
        } else if (!needsPill && _isUpdatePillShown) {
            _isUpdatePillShown = false;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideUpdatePill();
                }
            });
        }
    }

    public void onUpdatePillTapped(UpdatePill updatePill) {
        // Ignores taps from any pill other than the one this controller created.
        if(updatePill == _updatePill) {
            applyUpdate();
        }
    }

    private void applyUpdate() {
        // Checks the same condition as hasAppliableUpdate directly, so an override of
        // needsUpdatePill does not change whether an update is applied.
        if(_collectionContext.isTopLevelElement() && (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate())) {
            _collectionContext.getPublication().update(true);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);
            // The relaunch runs only after both update calls have been issued.
            _threadUtils.runOnUiThread(_resetWorld);
        }
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Returns null when there is no paywall, so callers must accept a null bundle.
     */
    public Bundle onSaveInstanceState() {
        Bundle savedState = null;

        if(_paywallView != null) {
            savedState = new Bundle();
            savedState.putParcelable("paywall_view_saved_state", _paywallView.onSaveInstanceState());
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onSaveInstanceState(%x)", getClass().getSimpleName(), hashCode(), savedState == null ? 0 : savedState.hashCode());

        return savedState;
    }

    public void onRestoreInstanceState(Bundle savedState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onRestoreInstanceState(%x)", getClass().getSimpleName(), hashCode(), savedState == null ? 0 : savedState.hashCode());

        // State is restored only if the paywall already exists when this runs; otherwise the saved
        // bundle is ignored.
        if(_paywallView != null && savedState != null) {
            _paywallView.onRestoreInstanceState(savedState.getParcelable("paywall_view_saved_state"));
        }
    }

}
