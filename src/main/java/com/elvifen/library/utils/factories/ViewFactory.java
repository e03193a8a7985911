package com.elvifen.library.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.R;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.browseview.view.BrowseView;
import com.elvifen.library.browseview.view.HtmlCardView;
import com.elvifen.library.browseview.view.ImageCardView;
import com.elvifen.library.browseview.view.UpdatePill;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.collectionview.paywall.PaywallView;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.pinning.PinView;
import com.elvifen.library.collectionview.view.ArticleView;
import com.elvifen.library.collectionview.view.CollectionDrawerLayout;
import com.elvifen.library.collectionview.view.CollectionView;
import com.elvifen.library.collectionview.view.EntityView;
import com.elvifen.library.collectionview.view.SplashScreenView;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.ScrollView2D;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single shared instance, so every view it builds gets the same injected services.
 */
@Singleton
public class ViewFactory {

    /**
     * These fields stay package-private because the injection adapter in this package assigns them
     * directly. Making them private would break injection.
     */
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authModel;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject PinManager _pinManager;
    @Inject CollectionEvents _collectionEvents;
    @Inject PurchasingService _purchasingService;
    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;

    /**
     * Takes no arguments. The injected fields are still null here and are only filled in once
     * injectMembers runs after construction.
     */
    @Inject
    public ViewFactory() {
        super();
    }

    /** 
     * Create a new scrollview using an activity to get the service, and
     * using the view_scrollview2d layout.
     * @param activity the activity to use
     * @return the new scrollview2d
     */
    public ScrollView2D createScrollView(Activity activity) {
        // Inflating with a null root drops the layout params declared on the layout's root
        // element. The caller must supply params when adding the view.
        LayoutInflater inflater = 
            (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return (ScrollView2D)
            inflater.inflate(R.layout.view_scrollview2d, null);
    }

    /**
     * Inflate video overlay view.
     * @param context to use to inflate views.
     * @param viewGroup the view group to inflate the video_overlay.xml into
     */
    public void inflateVideoOverlayView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // With a non-null root and no attach flag, the inflated views are added to viewGroup right
        // away. The call returns viewGroup, not the new view, so nothing is returned here.
        inflater.inflate(R.layout.video_overlay, viewGroup);
    }

    /**
     * Inflate video controls.
     * @param context to use to inflate views.
     * @param viewGroup the view group to inflate the video_controls.xml into
     */
    public void inflateVideoControls(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_controls, viewGroup);
    }

    public ViewGroup createFullscreenVideoView(Activity activity) {
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return (ViewGroup)inflater.inflate(R.layout.activity_fullscreen_video, null);
    }

    /**
     * Create a new articleview using an activity
     * @param activity the activity to use
     * @return the new articleview
     */
    public ArticleView createArticleView(Activity activity) {
        return new ArticleView(activity);
    }

    public EntityView createBrowseView(Activity activity) {
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return (EntityView)inflater.inflate(R.layout.view_browse_view_container, null);
    }

    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup root) {
        LayoutInflater inflater =
            (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The root only supplies layout params; attachToRoot is false, so the caller must add the
        // view itself. postConstruct must run after inflation and before the view is used.
        SplashScreenView splashScreenView = (SplashScreenView)inflater.inflate(R.layout.view_splash_screen, root, false);
        splashScreenView.postConstruct();
        return splashScreenView;
    }

    /**
     * Create a new paywall view
     * @param activity activity context for the new paywall view
     * @param viewGroup - parent view used for the paywall view's layout parameters
     * @param collection - the collection that the user is trying to access
     * @param content - the article or video that the user is trying to access
     * @return the new paywall view
     */
    public PaywallView createPaywallView(Activity activity, ViewGroup viewGroup, Collection collection, ContentElement content) {
        LayoutInflater inflater =
            (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Same pattern as the splash screen: viewGroup provides layout params but the view is not
        // attached.
        PaywallView paywallView = (PaywallView)inflater.inflate(R.layout.view_paywall, viewGroup, false);
        // The paywall gets its services passed in here rather than injected, so this call is what
        // makes it usable.
        paywallView.postConstruct(collection, content,  _entitlementService, _authModel, _threadUtils, _executor, _settingsService, _purchasingService, _deviceUtils, _chromeCustomization);
        return paywallView;
    }

    /**
     * Create a new UpdatePill
     * @param activity - the activity that the update pill will be shown on top of
     * @param viewGroup - parent view used for the update pill's layout parameters
     * @return the new update pill
     */
    public UpdatePill createUpdatePill(Activity activity, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        UpdatePill updatePill = (UpdatePill)inflater.inflate(R.layout.view_update_pill, viewGroup, false);
        // Registering gives the pill the UPDATE_PILL_STYLE chrome styling.
        _chromeCustomization.registerViews(ChromeViewType.UPDATE_PILL_STYLE, updatePill);
        return updatePill;
    }

    /**
     * Create a new PinView
     * @param activity - the activity that the pin button will be shown on top of
     * @param viewGroup - parent view used for the pin button's layout parameters
     * @return the new pin view
     */
    public PinView createPinView(Activity activity, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        PinView pin = (PinView)inflater.inflate(R.layout.view_pin_button, viewGroup, false);
        // The pin button is styled with the navigation bar descriptor, not a pin-specific one.
        ChromeStyleDescriptor ccsd =
                _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        pin.postConstruct(_pinManager, _threadUtils, _collectionEvents, ccsd);
        return pin;
    }

    public ImageCardView createImageCardView(ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater)parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return (ImageCardView)inflater.inflate(R.layout.image_card_view, parent, false);
    }

    public HtmlCardView createHtmlCardView(BrowseView browseView) {
        return new HtmlCardView(browseView); 
    }

    public View createSpinningWheelCardView(ViewGroup parent) {
        // Builds the same inflater as the other methods, taken from the parent's context. The view
        // is not attached.
        return LayoutInflater.from(parent.getContext())
            .inflate(R.layout.spinning_wheel, parent, false);
    }

    public CollectionView createCollectionFragmentLayout(Activity activity) {
        LayoutInflater inflater = 
            (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return (CollectionView)inflater.inflate(R.layout.fragment_collection, null);
    }

    public CollectionDrawerLayout createCollectionDrawerLayout(Activity activity) {
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout drawerLayoutView = (CollectionDrawerLayout)inflater.inflate(R.layout.activity_collection, null);
        // The drawer layout needs its owning activity set before it is returned.
        drawerLayoutView.setActivity(activity);
        return drawerLayoutView;
    }

    /**
     * On a fresh start, a new fragment is added under fragmentTag. On restore, the fragment saved
     * in the bundle under that key is reused. If the bundle has none, a new fragment is added
     * instead.
     */
    public CollectionFragment createCollectionFragment(FragmentActivity parentActivity,
        Bundle savedInstanceState, String fragmentTag) {
        CollectionFragment result;
        if (savedInstanceState == null) {
            result = addFragment(parentActivity, fragmentTag);
        } else {
            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
            // This reads an entry stored with putFragment under fragmentTag, not a lookup by
            // fragment tag.
            result = (CollectionFragment)fragmentManager.
                        getFragment(savedInstanceState, fragmentTag);
            if (result == null) {
                result = addFragment(parentActivity, fragmentTag);
            }
        }
        return result;
    }

    private CollectionFragment addFragment(FragmentActivity parentActivity, String fragmentTag) {
        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();
        CollectionFragment newFrag = new CollectionFragment();
        // R.id.collection_container must exist in the activity's layout when the transaction runs.
        fragmentTransaction.add(R.id.collection_container, newFrag, fragmentTag);
        // commit is asynchronous, so the returned fragment is not yet attached and has no view.
        // Committing after the activity has saved its state throws IllegalStateException.
        fragmentTransaction.commit();

        return newFrag;
    }

}
