/*
 * Hosts the collection screen: a drawer layout with a toolbar, a HUD controller and one
 * CollectionFragment at a time. Fragments are swapped through back-stacked transactions. Lifecycle
 * callbacks detect a wrong orientation or a changed multi-window size, latch _shouldRecreate and
 * recreate the activity at most once. Navigation arrives as navTo URIs, LoadAt values, drawer
 * picks or search intents. URIs wait in the static _navToUri until the activity is running and
 * setCollectionContext() has stored a CollectionContext. Preflight runs add access checks and a
 * return path to the project list, and a per-instance receiver records social-share analytics.
 */
package com.elvifen.library.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.auth.NativeAuthenticationFragment;
import com.elvifen.library.auth.WebViewAuthenticationFragment;
import com.elvifen.library.browseview.view.ImageCardView;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.collectionview.controller.CollectionScrollPositionManager;
import com.elvifen.library.collectionview.controller.CollectionViewUtils;
import com.elvifen.library.collectionview.controller.HudViewController;
import com.elvifen.library.collectionview.controller.LoadAt;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.collectionview.controller.ViewControllerFactory;
import com.elvifen.library.collectionview.drawer.DrawerMenuItem;
import com.elvifen.library.collectionview.drawer.DrawerView;
import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.collectionview.gesture.DpsGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.collectionview.paywall.PaywallDialogFragment;
import com.elvifen.library.collectionview.view.CollectionDrawerLayout;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.library.settings.SettingsActivity;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.enums.Orientation;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.placeholder.TestActivity;
import com.elvifen.library.preflightview.PreflightModel;
import com.elvifen.library.preflightview.PreflightNavigator;
import com.elvifen.library.push.DpsFcmListenerService;
import com.elvifen.library.push.PushService;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.socialshare.SocialShareService;
import com.elvifen.library.transition.SimpleTransitionListener;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.GenerateCoverageReport;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PerformanceLogger;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A main activity that wraps a {@link CollectionFragment} as well as HUD views.
 */
public class CollectionActivity extends DpsActivity implements SearchView.OnQueryTextListener {

    /**
     * Static, so a URI received by one instance is still pending after the activity is recreated.
     * onResume(), setCollectionContext() and navigateTo(Uri) pass it to the navigation controller
     * and set it back to null, so each URI is handled once.
     */
    private static Uri _navToUri = null;  // Static to store between lifecycle events

    private CollectionDrawerLayout _drawerLayout = null;
    private ActionBarDrawerToggle _drawerToggle = null;
    private HudViewController _hudController;
    private CollectionFragment _fragment = null;
    /**
     * Set by the onDown handler when that touch hid a visible HUD. The single-tap handler reads it
     * so that the same tap does not show the HUD again.
     */
    private boolean _hudAlreadyHidden = false;
    /**
     * Changed only below Lollipop, in the action mode callbacks; on later versions it stays false.
     */
    private boolean _isSupportActionModeActive = false;
    private View _preflightMyProjectsButton;
    private TextView _previewModeLabel;
    private boolean _isDrawerDisabled = false;
    private ActionMode _actionMode = null;
    /**
     * Null means not yet computed. activityInWrongOrientationFromApp() fills it on first use and
     * keeps that answer for the life of this instance.
     */
    private Boolean _activityInWrongOrientation = null;
    /**
     * Usable screen size captured in onCreate(). Later checks compare the current size against it
     * to detect a multi-window resize.
     */
    private Dimension _activityDimension = null;
    /**
     * Orientation captured in onCreate(). activityInWrongOrientationFromDevice() compares the
     * current orientation against it to detect a rotation.
     */
    private Orientation _activityOrientation = null;
    /**
     * A latch. Once shouldRecreate() finds a mismatch it stays true until onConfigurationChanged()
     * sees the mismatch gone, and recreate() does nothing while it is false.
     */
    private boolean _shouldRecreate = false;
    /**
     * Lets recreate() reach the framework at most once per instance, even when several posted
     * runnables call it.
     */
    private boolean _calledRecreate = false;
    /**
     * The last query acted on in onNewIntent(). onQueryTextChange() clears it as soon as the text
     * differs, so the same query runs again only after an edit.
     */
    private String _lastSubmittedSearchQuery = null;
    /**
     * Drawer state waiting to be applied, either from the restored bundle or captured on save. It
     * is applied and cleared the first time a DrawerView and a CollectionContext are both
     * available.
     */
    private Parcelable _drawerSavedState = null;
    /**
     * Kept only so onSaveInstanceState() can pass it on when no fragment exists.
     */
    private Bundle _savedInstanceState = null;  // Saved again as is when there is no fragment.

    private Menu _menu;
    /**
     * Null until setCollectionContext() is called. navTo handling and search test it for null and
     * then wait or log instead of acting.
     */
    private CollectionContext _collectionContext;

    /**
     * Filled by the constructor through the application graph, so these fields are already set
     * when onCreate() runs. The adapter assigns them directly, which is why they are
     * package-private.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject ViewFactory _viewFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject ReferralMetrics _referralMetrics;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreflightModel _preflightModel;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject NetworkUtils _networkUtils;
    @Inject PushService _pushService;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject SocialShareService _socialShareService;

    /**
     * Found in the layout by id, and null when the layout has none, so every use checks for null
     * first.
     */
    protected DrawerView _drawerView = null;

    /**
     * Receiver for share-chooser callbacks. Its filter matches only the action built from
     * _socialShareReceiverId, the same id that actionSocialShare() passes to getShareIntent().
     */
    private BroadcastReceiver _socialShareReceiver;
    private String _socialShareReceiverId;

    public CollectionActivity() {
        // Injection happens in the constructor rather than in onCreate(), so the injected services
        // are usable from the first lifecycle callback on.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        DpsLog.d(DpsLogCategory.ACTIVITY, "CollectionActivity@%x init", hashCode());
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this call precedes
        // super.onCreate() and setContentView().
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // onSaveInstanceState() always writes warmLaunch as true, so any bundle saved by this
            // activity marks a restore and raises the shared IS_ROTATING flag on
            // CollectionScrollPositionManager.
            if (savedInstanceState.getBoolean("warmLaunch", false)) {
                CollectionScrollPositionManager.IS_ROTATING = true;
            }
            // Kept whole so that onSaveInstanceState() can write it back unchanged when this
            // instance never created a fragment, for example after an early return for the wrong
            // orientation.
            _savedInstanceState = savedInstanceState;
            _drawerSavedState = savedInstanceState.getParcelable("drawer_state");
        }

        // initStyles() must run before the style descriptors and shouldHideDrawer() are read.
        _chromeCustomization.initStyles();
        customizeChrome();

        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        //finish the second launched instance of main activity
        if (!isTaskRoot()) {
            // A second copy started by the launcher on top of an existing task closes itself. The
            // dps.action.finish action is sent by navigateTo(Uri) while the activity is stopped;
            // an instance started that way is not the task root and finishes here.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }
            if ("dps.action.finish".equals(intentAction)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        //if the activity is setup for one orientation and device rotates to the other, after coming back to app, the activity will be in the right orientation.
        //for setting the right orientation we call the function setOrientation which also configures the orientation for current activity
        _activityDimension = _deviceUtils.getUsableScreenDimensions(this);
        _activityOrientation = _deviceUtils.getCurrentOrientation();
        // In the wrong orientation, onCreate() stops before building any views, which leaves the
        // drawer, HUD controller and fragment null. onStart() can then recreate through
        // shouldRecreate(), and onCreateOptionsMenu() repeats this check so it never touches the
        // missing HUD controller.
        if (activityInWrongOrientation()) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Not creating activity due to being in the wrong orientation");
            return;
        }

        // In preflight, check that the current publication may still be viewed.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            // Runs only in preflight and only when the intent lacks the preview-server extra. The
            // revoke prompt itself is posted to the UI thread.
            checkAndRevokePreflightAccess();
        }

        _gestureDetector.reset();

        _drawerLayout = _viewFactory.createCollectionDrawerLayout(this);
        setContentView(_drawerLayout);

        // The layout built by the ViewFactory must contain R.id.toolbar. The toolbar becomes the
        // support action bar before the HUD controller is created and the toggle is attached.
        final Toolbar toolbar = (Toolbar) _drawerLayout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toggle shows its drawer (or Up) indicator in the home-as-up slot.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!_isDrawerDisabled);

        _hudController = _controllerFactory.createHudViewController(this);

        // Initialize drawer toggle and states
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        _hudController.setCollectionDrawerLayout(_drawerLayout);
        // The toggle keeps the HUD pinned while the drawer is anything but fully closed. A slide
        // offset above 0 locks it shown and an offset of 0 unlocks it; opening and closing the
        // drawer do the same.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (slideOffset > 0) {
                    _hudController.lockShown();
                } else {
                    _hudController.unlock();
                }
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                _hudController.lockShown();
                //the collections drawer doesn't know to close the keyboard, so we must do it manually
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // With no focused view there is no window token to hide the keyboard from, so the
                // call is skipped.
                if (imm != null && getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                _hudController.unlock();
            }
        };

        _drawerLayout.setDrawerListener(_drawerToggle);
        // When chrome customization hides the drawer, the toggle shows no drawer icon, and
        // updateDrawerToggle() then manages only the Up arrow.
        _drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);

        // An explicit NAVTO action supplies the URI as intent data. A navTo value found by
        // getNavToFromIntent() below overrides it when both are present.
        if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction())) {
            _navToUri = getIntent().getData();
        }

        // Pick up a navTo URI included in the intent
        final String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
        if (navTo != null) {
            _navToUri = Uri.parse(navTo);
        }

        // Passing the saved bundle lets the factory bring back the fragment stored under
        // fragment_tag by onSaveInstanceState() instead of making a fresh one.
        _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) created _fragment %x", hashCode(), _fragment != null ? _fragment.hashCode() : 0);

        // Synced after the indicator setting, so the icon matches the drawer's current open or
        // closed state.
        _drawerToggle.syncState();

        _drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
        if (_drawerView != null) {
            _drawerView.init();

            // Drawer state can be applied only once a CollectionContext exists. If none is set
            // yet, setCollectionContext() applies the state later and clears it there.
            if (_collectionContext != null) {
                _drawerView.setCollectionContext(_collectionContext);

                if (_drawerSavedState != null) {
                    _drawerView.setDrawerState(_drawerSavedState);
                    _drawerSavedState = null;
                }
            }
        }

        _previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
        if (_previewModeLabel != null) {
            //check for preview only when not in Preflight mode
            if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                final ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _previewModeLabel.setVisibility(View.VISIBLE);
            } else {
                _previewModeLabel.setVisibility(View.GONE);
            }
        }

        _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
        if (_preflightMyProjectsButton != null) {
            if (MainApplication.isPreflight()) {
                final ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _preflightMyProjectsButton.setVisibility(View.VISIBLE);

                _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returning to the project list first clears the stored preflight
                        // orientation and publication. onBackPressed() takes the same steps at the
                        // bottom of the back stack.
                        _preferencesService.setString("PreflightOrientation", null);
                        _preferencesService.setString("PreflightPublication", null);
                        PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                    }
                });
            } else {
                _preflightMyProjectsButton.setVisibility(View.GONE);
            }
        }

        _socialShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Only intents whose package equals the app's own are acted on. The chosen
                // component is read from EXTRA_CHOSEN_COMPONENT. The analytics use the element in
                // focus when the broadcast arrives, not when the share started.
                if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName())) {
                    final ComponentName componentName = (ComponentName) intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                    final CollectionElement collectionElement = getCollectionElementInFocus();
                    _socialShareService.sendAnalytics(componentName, collectionElement);
                }
            }
        };

        // A new random id per instance gives each activity's receiver its own action string.
        _socialShareReceiverId = UUID.randomUUID().toString();

        // Registered on the application context, the same context onDestroy() unregisters from.
        // The action is "social.analytics." followed by the id.
        getApplicationContext().registerReceiver(_socialShareReceiver,
                new IntentFilter("social.analytics." + _socialShareReceiverId));
    }

    private void customizeChrome() {
        // The window background comes from the ARTICLE style and the status bar colour from
        // STATUS_BAR_STYLE. A missing descriptor or a null colour leaves the theme default in
        // place.
        final ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if (baseStyleDescriptor != null && baseStyleDescriptor.backgroundColor != null) {
            final ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
            getWindow().setBackgroundDrawable(colorDrawable);
        }

        final ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null) {

            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // setStatusBarColor exists only from Lollipop on, so older versions get the system-bar
            // flag without a colour.
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
            }
        }
    }

    private boolean isPreviewFromPhoneGapServer() {
        final Bundle extras = getIntent().getExtras();
        // True only when the launch intent's extras contain this key. Such launches skip the
        // preflight access checks, the account-list subscription and the return-to-projects
        // handling in onBackPressed().
        return (extras != null) && (extras.containsKey("phonegapServer"));
    }

    private void checkAndRevokePreflightAccess() {
        final String publicationName =
            MainApplication.getPublication().getCurrent().getName();

        // The current publication's name is checked against the preflight model's permissions. On
        // refusal the prompt is posted with runOnUiThread, so it appears on the UI thread whether
        // this runs from a lifecycle callback or from the account-list signal.
        if (!_preflightModel.isPublicationViewPermitted(publicationName)) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
        }
    }

    public void updateDrawerToggle(final CollectionElement collectionElement) {
        if (_drawerToggle != null) {
            // With the drawer disabled, only the action bar's Up arrow changes, shown for any
            // element that is not a top-level collection. With the drawer enabled, the toggle
            // shows the drawer icon for top-level elements and the Up arrow otherwise. A null
            // element gets the drawer icon only on an empty back stack; for example, one pushed
            // entry gives the Up arrow.
            if (_isDrawerDisabled) {
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (collectionElement == null || collectionElement.isTopLevelCollection())
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    else
                        actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else if (collectionElement == null)
                _drawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
            else if (collectionElement.isTopLevelCollection()) {
                _drawerToggle.setDrawerIndicatorEnabled(true);
            } else {
                _drawerToggle.setDrawerIndicatorEnabled(false);
            }
        }
    }

    @Override protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always written as true, so onCreate() can tell a restore from a cold launch.
        outState.putBoolean("warmLaunch", true);
        if (_fragment != null) {
            // Stored under the tag that the fragment factory and onBackPressed() look up.
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);

            // Drawer state is captured only when the drawer is open and nothing is already
            // pending; a state still waiting to be applied is saved as it is.
            if (_drawerSavedState == null && _drawerLayout != null && _drawerView != null && _drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                DpsLog.v(DpsLogCategory.DRAWER, "onSaveInstanceState %x drawerIsOpen", hashCode());
                _drawerSavedState = _drawerView.getDrawerState();
            }

            if (_drawerSavedState != null) {
                outState.putParcelable("drawer_state", _drawerSavedState);
            }

        } else if (_savedInstanceState != null) {
            // Without a fragment this instance never built its UI, so the bundle it was given
            // passes unchanged to the next instance.
            outState.putAll(_savedInstanceState);
        }
    }

    // Open the drawer if it was previously open
    @Override protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The state is still pending here when onCreate() did not apply it. Calling the toggle's
        // onDrawerOpened() directly applies its open-state effects at once: HUD locked shown and
        // keyboard hidden.
        if (_drawerSavedState != null && _drawerLayout != null && _drawerToggle != null) {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x openDrawer", hashCode());

            _drawerLayout.openDrawer(Gravity.LEFT);
            _drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
        } else {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x NOT OPEN", hashCode());
        }
    }


    @Override protected void onStart() {
        super.onStart();

        // A pending orientation or size mismatch replaces the rest of start-up with a recreate. It
        // is posted 1000 ms later when the requested orientation is USER, and 1 ms later
        // otherwise.
        if (shouldRecreate()) {
            recreateActivity(isDualOrientation() ? 1000L : 1L);
            return;
        }

        // When no opt-in dialog is needed, the privacy status is set with null instead.
        if (_analyticsTracker.isOptInDialogRequired()) {
            _analyticsTracker.showEnableUsageTrackerPrompt(this);
        } else {
            _analyticsTracker.setPrivacyStatus(null);
        }

        // Push opt-in is set from the stored PUSH_ENABLED_STATUS preference on every start.
        _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

        _gestureListener.setRoot(getWindow().getDecorView());

        // The HUD tap handling is installed only when HUD visibility is DEFAULT, matching
        // toggleHud()'s own check. For a visible HUD, onDown hides it and sets _hudAlreadyHidden,
        // so the confirmed tap leaves it hidden. For a hidden HUD, onDown returns false and the
        // confirmed tap shows it through toggleHud().
        if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
            _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {

                @Override public boolean onDown(final MotionEvent e) {
                    boolean handled = true;
                    _hudAlreadyHidden = false;

                    if (_hudController != null && _hudController.isVisible()) {
                        _hudController.hide();
                        _hudAlreadyHidden = true;
                    } else
                        handled = false;

                    return handled;
                }

                @Override public boolean onSingleTapConfirmed(final MotionEvent e) {
                    boolean handled = false;

                    //close keyboard on user interaction
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Any tap also hides the keyboard and takes focus away from the focused view.
                    if (imm != null && getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        getCurrentFocus().clearFocus();
                    }

                    if (_hudController != null && !_hudAlreadyHidden) {
                        toggleHud();
                        handled = true;
                    }

                    return handled;
                }
            });
        }

        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            // Each refresh of the preflight account list repeats the access check. onStop()
            // removes the handler again.
            _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // In preflight, check that the current publication may still be viewed.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        // Handle a pending navTo URI
        if (_navToUri != null && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }

        if (_hudController != null)
            _hudController.resetState();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (MainApplication.isPreflight()) {
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
        }
    }


    public void onDrawerItemSelected(final DrawerMenuItem item) {
        // Every handled item closes the drawer at the end; unknown types return early and leave it
        // open.
        switch (item.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) item.extra;
                // Navigation is posted 155 ms later, after closeDrawer() at the end of this method
                // has been called, rather than running inside the click.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }
                }, 155L, false);
                break;
            case SETTINGS:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case SIGN_IN:
                // The item works as a toggle, so a signed-in user is signed out. Web-view sign-in
                // needs a network connection; offline users get an alert instead of the dialog.
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                } else {
                    if (_authenticationModel.isAuthenticationUsingWebView()) {
                        if (_networkUtils.isOnline()) {
                            WebViewAuthenticationFragment.showAuthenticationDialog(CollectionActivity.this);
                        } else {
                            final AlertDialog popup = new AlertDialog.Builder(this)
                                    .setMessage(R.string.authenticationNoNetwork)
                                    .setPositiveButton(R.string.alert_ok, null)
                                    .create();
                            popup.show();
                        }
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(CollectionActivity.this);
                    }
                }
                break;
            case TEST_ACTIVITY:
                // The test activity is started from the activity that MainApplication reports as
                // current.
                Intent testIntent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                this.startActivity(testIntent);
                break;
            default:
                return;
        }

        _drawerLayout.closeDrawer(Gravity.LEFT);
    }


    @Override public boolean onTouchEvent(final MotionEvent ev) {
        // Touches that reach the activity go to the injected gesture detector, and its result is
        // returned as the handled flag.
        return _gestureDetector.onTouchEvent(ev);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Renderer logging and bitmap release happen only when the activity is finishing, not when
        // it is destroyed to be recreated.
        if (isFinishing()) {
            _rendererFactory.logResourceInformation();
            _bitmapFactory.releaseResources();
        }
        if (_hudController != null) {
            _hudController.onDestroy();
        }
        if (_socialShareReceiver != null) {
            getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }
        if (_drawerView != null) {
            _drawerView.getDrawerAdapter().onDestroy();
        }
        // Dismisses the opt-in prompt that onStart() may have shown, so it does not outlive this
        // activity.
        _analyticsTracker.dismissEnableUsageTrackerPrompt();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = false;
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreateOptionsMenu()", getClass().getSimpleName(), hashCode());

        // The menu is built only when onCreate() passed the orientation check, because
        // _hudController is null otherwise; returning false then shows no menu.
        if (!activityInWrongOrientation()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_article, menu);
            _menu = menu;
            _hudController.setActionBarMenu(menu);

            // Performance builds add six debug items with ids 1 to 6, which the matching branches
            // of onOptionsItemSelected() handle.
            if (MainApplication.isPerformance()) {
                menu.add(Menu.FIRST, 1, 0, "Enable Performance Log");
                menu.add(Menu.FIRST, 2, 1, "Disable Performance Log");
                menu.add(Menu.FIRST, 3, 2, "Write Performance Log");
                menu.add(Menu.FIRST, 4, 3, "Delete Performance Log");
                menu.add(Menu.FIRST, 5, 4, "Write Network Log");
                menu.add(Menu.FIRST, 6, 5, "Write Code Coverage Data");
            }
            result = true;
        }

        return result;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // An item goes first to the fragment, then to the drawer toggle, which consumes Home while
        // its drawer icon shows. Only if neither takes it do the branches below run. handled
        // starts true and changes only in the final fallback to the superclass.
        boolean handled = true;

        // Pass ActionBar UI events to the CollectionFragment first, then to the drawer toggle.
        if ((_fragment == null || !_fragment.onOptionsItemSelected(item)) && !_drawerToggle.onOptionsItemSelected(item)) {
            final int itemId = item.getItemId();
            if (itemId == android.R.id.home) {

                // Report referral metrics
                final CollectionContext context = _fragment.getCollectionContext();
                if (context != null) {
                    _referralMetrics.setMetrics(context.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
                }

                // Home with an empty back stack jumps to the first viewable element of the drawer
                // collection; with three viewable elements, it opens the first. A shell
                // collection, a missing chunk or no viewable elements do nothing. With entries on
                // the stack, Home acts as Back.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // If the back stack is empty, navigate into the top level collection

                    if (context != null) {
                        final Collection collection = _collectionContext.getDrawerCollection();
                        if (!collection.isShell()) {
                            final ISignalingPagedChunk elements = collection.getLeadingChunk();
                            if (elements != null) {

                                final ArrayList<CollectionElement> viewableElements =
                                    new ArrayList<>(elements.getViewableElements());

                                if (!viewableElements.isEmpty())
                                    navigateToTlcElement(viewableElements.get(0));
                            }
                        }
                    }
                } else {
                    onBackPressed();
                }
            } else if (itemId == R.id.social_share_button) {
                actionSocialShare();
            } else if (itemId == R.id.refresh_button) {
                refreshCollection();
            } else if (itemId == 1) {
                PerformanceLogger.isPerformanceLogEnabled = true;
            } else if (itemId == 2) {
                PerformanceLogger.isPerformanceLogEnabled = false;
            } else if (itemId == 3) {
                PerformanceLogger.writePerformanceMetricToFile();
            } else if (itemId == 4) {
                PerformanceLogger.deletePerformanceMetricFile();
            } else if (itemId == 5) {
                PerformanceLogger.writeNetworkLog();
            } else if (itemId == 6) {
                GenerateCoverageReport.write();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }


    public void actionSocialShare() {
        // Sharing needs a focused element and a publication reference. The publication must allow
        // social sharing and the element must wrap an Article; otherwise only a debug line is
        // logged.
        final CollectionElement collectionElement = getCollectionElementInFocus();
        final UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();

        if (collectionElement != null && publicationRef != null) {
            final Publication publication = publicationRef.getCurrent();
            final ContentElement contentElement = collectionElement.getContentElement();

            if (publication != null && publication.isSocialSharingEnabled() && contentElement instanceof Article) {
                startActivity(_socialShareService.getShareIntent(getApplicationContext(), collectionElement,
                        _socialShareReceiverId));
            } else {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Social sharing only available for articles");
            }
        }
    }

    /**
     * Keep track of the last search query submitted by the user. This is used to prevent running
     * the same query multiple times.
     *
     * @param newText the new query text
     * @return false
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextChange(): %s", getClass().getSimpleName(), hashCode(), newText);
        // Any change away from the last submitted text forgets it, so a later submission of that
        // text is searched again. Example: submit "cats", edit to "cat", then submit "cats" and
        // onNewIntent() runs it. Submit "cats" twice without an edit and the second submission is
        // ignored.
        if (newText == null || !newText.equals(_lastSubmittedSearchQuery)) {
            _lastSubmittedSearchQuery = null;
        }
        return false;
    }

    /**
     * Searches are handled through the search intent delivered to onNewIntent().
     *
     * @param query the submitted search query
     * @return false to allow the system to use the default search intent handler
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextSubmit(): %s", getClass().getSimpleName(), hashCode(), query);

        return false;
    }

    /**
     * Handles navTo, search, preflight project, push and sideloading intents delivered to the
     * existing activity.
     *
     * @param intent the new intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onNewIntent()", getClass().getSimpleName(), hashCode());

        // The navTo URI is only stored here. onResume(), which follows onNewIntent() for a running
        // activity, hands it to the navigation controller.
        final String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if (navTo != null) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() navTo: %s", navTo);
            _navToUri = Uri.parse(navTo);
        }

        // Search runs only when the current publication enables it. It then needs a
        // CollectionContext, a non-null query and a query different from the last one.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())
                && MainApplication.getPublication().getCurrent().isSearchEnabled()) {

            final String query = intent.getStringExtra(SearchManager.QUERY);
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() %s: %s", Intent.ACTION_SEARCH, query);

            if (_collectionContext == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "CollectionContext was null when handling a search.");
            } else if (query == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Search query was null");
            } else if (query.equals(_lastSubmittedSearchQuery)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Search query did not change from the previous submission. Ignoring search.");
            } else {
                _lastSubmittedSearchQuery = query;
                // Ignore the next view event to avoid duplicate view assets from being sent
                _collectionEvents.ignoreNextView();
                // The term is set before trackSearchExecution(), so the event carries this query
                // and is tied to the element shown before the navigation.
                _searchEvents.setSearchTerm(query);
                _searchEvents.trackSearchExecution(_collectionContext.getCollectionElement());

                final LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
                // Results open as a new back-stacked fragment, not in a fresh task.
                navigateTo(loadAt, null, false);
            }
        } else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication")) {
            // Recreate when the intent targets a different preflight project.
            final String targetProjectId = intent.getExtras().getString("PreflightPublication");
            // The current project is the name of the publication behind the CollectionContext, and
            // stays null if any link in that chain is null. Objects.equals treats two nulls as
            // equal: a null target with a null current project does nothing, while target A
            // against current B resets and recreates.
            String currentProjectId = null;

            if (targetProjectId != null && _collectionContext != null) {
                final UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();
                if (publicationRef != null) {
                    final Publication publication = publicationRef.getCurrent();

                    if (publication != null) {
                        currentProjectId = publication.getName();
                    }
                }
            }

            if (!Objects.equals(currentProjectId, targetProjectId)) {
                resetAndRecreateActivity();
            }
        } else if (intent.hasExtra(DpsFcmListenerService.INTENT_SOURCE)
                && intent.getStringExtra(DpsFcmListenerService.INTENT_SOURCE).equals(DpsFcmListenerService.PUSH)) {
            // If the intent was created from a push notification, make it the current intent.
            setIntent(intent);
        } else {
            // Any other intent navigates only when it carries a sideloading LoadAt; apart from the
            // navTo URI stored above, the rest is ignored.
            final LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            if (loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                navigateTo(loadAt, null, false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // If a recreate is latched and the new configuration still mismatches, the activity
        // recreates at once when resumed and 1 ms later through a post otherwise. If the change
        // removed the mismatch, the latch is cleared and the activity stays.
        if (shouldRecreate()) {
            if (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow()) {
                if (isActivityResumed()) {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "[%x] Activity has resumed. Recreating activity immediately.", hashCode());
                    recreateActivity(0L);
                } else {
                    DpsLog.w(DpsLogCategory.ACTIVITY, "[%x] Activity has not resumed. Recreating activity with a delay.", hashCode());
                    recreateActivity(1L);
                }
                return;
            } else {
                _shouldRecreate = false;
            }
        }

        // The toggle needs configuration changes to refresh its indicator. It is null when
        // onCreate() returned before creating it.
        if (_drawerToggle != null) {
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public boolean shouldRecreate() {

        // Recomputed only while the latch is down; once true it stays true until
        // onConfigurationChanged() clears it. A mismatch counts only while the activity is not
        // stopped and the screen is interactive, using isInteractive from API 20 and isScreenOn
        // before that.
        if (!_shouldRecreate) {
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            final boolean isScreenOn;
            if (VERSION.SDK_INT >= VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }

            _shouldRecreate = !isActivityStopped() && isScreenOn
                && (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow());
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - shouldRecreate=%s", getClass().getSimpleName(), hashCode(), _shouldRecreate);
        return _shouldRecreate;
    }

    private boolean isActivityDimensionChangedInMultiWindow() {
        boolean dimensionChanged = false;
        // Only in multi-window mode on Android N and later. The size from onCreate() is compared
        // with the current one by width and height, so 1080x1200 followed by 1080x900 counts as
        // changed. Outside multi-window mode this always reports false.
        if (VERSION.SDK_INT >= VERSION_CODES.N && isInMultiWindowMode()) {
            final Dimension currentScreenDimension = _deviceUtils.getUsableScreenDimensions(this);
            final boolean result = !_activityDimension.equals(currentScreenDimension);
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:%s", result);

            if (_activityDimension.width != currentScreenDimension.width
                || _activityDimension.height != currentScreenDimension.height) {
                dimensionChanged = true;
            }
        } else {
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:false");
        }

        return dimensionChanged;
    }

    private boolean activityInWrongOrientation() {
        // True when the app-imposed orientation is wrong or, for USER or multi-window activities,
        // the device orientation has changed since onCreate().
        return activityInWrongOrientationFromApp() || activityInWrongOrientationFromDevice();
    }

    private boolean activityInWrongOrientationFromApp() {
        // setOrientation() also applies the configured orientation, and its answer is cached so
        // that call runs once per instance. In multi-window mode on N and later, a wrong
        // orientation is turned into false.
        if (_activityInWrongOrientation == null) {
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);

            // If the app is running in multi window mode, a wrong orientation does not count.
            if (VERSION.SDK_INT >= VERSION_CODES.N && _activityInWrongOrientation) {
                _activityInWrongOrientation = !isInMultiWindowMode();
            }
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from app:%s", _activityInWrongOrientation);
        return _activityInWrongOrientation;
    }

    private boolean activityInWrongOrientationFromDevice() {
        boolean result = false;

        // Only activities that follow the user's rotation, or run in multi-window mode, compare
        // the orientation saved in onCreate() with the current one. Fixed-orientation activities
        // report false here.
        if (isDualOrientation() || (VERSION.SDK_INT >= VERSION_CODES.N && isInMultiWindowMode())) {
            result = _activityOrientation != _deviceUtils.getCurrentOrientation();
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from device:%s", result);

        return result;
    }


    private boolean isDualOrientation() {
        // USER means the activity may take either orientation.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    private void recreateActivity(final long delayMillis) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - recreateActivity()", getClass().getSimpleName(), hashCode());

        // Setting this prevents the drawer from animating its menu items when recreating.
        if (_drawerView != null) {
            _drawerView.setSuppressLayout(true);
        }

        // A delay of 0 recreates at once and any other delay posts the call. Both paths reach the
        // overridden recreate(), which proceeds only with _shouldRecreate set and at most once.
        if (delayMillis == 0L) {
            recreate();
        } else {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, delayMillis, false);
        }
    }

    private void resetAndRecreateActivity() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - resetAndRecreateActivity()", getClass().getSimpleName(), hashCode());

        // Posted 1 ms later, the runnable removes every non-null fragment in one commit and drops
        // _fragment. It then sets the latch itself, so the guarded recreate() goes through
        // although no orientation mismatch exists.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments != null) {
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    for (final Fragment fragment : fragments) {
                        if (fragment != null) {
                            fragmentTransaction.remove(fragment);
                        }
                    }
                    fragmentTransaction.commit();
                }

                _fragment = null;
                _shouldRecreate = true;
                recreate();
            }
        }, 1L, false);
    }

    @Override
    public void recreate() {
        // Guarded twice: at most one call per instance reaches the framework, and only while
        // _shouldRecreate is set. A call made without the latch does nothing.
        if (!_calledRecreate) {
            if (_shouldRecreate) {
                _calledRecreate = true;
                DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - CALLING RECREATE", getClass().getSimpleName(), hashCode());
                super.recreate();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // The current fragment's transition view is made visible before the back stack pops.
        if (_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        // Close any open drawers
        _drawerLayout.closeDrawers();

        // In preflight at the bottom of the back stack, Back returns to the project list after
        // clearing the stored orientation and publication. Otherwise the framework pops the back
        // stack or finishes the activity.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer() &&
            getSupportFragmentManager().getBackStackEntryCount() == 0) {

            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            super.onBackPressed();
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) has _fragment %x", hashCode(), _fragment != null ? _fragment.hashCode() : 0);

            // Every fragment is added with the same fragment_tag, so after the pop the lookup
            // finds the fragment now shown. Its context, when present, is passed to
            // setCollectionContext() to update the drawer and toggle.
            _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");

            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) update _fragment to %x", hashCode(), _fragment != null ? _fragment.hashCode() : 0);

            if (_fragment != null) {
                final CollectionContext collectionContext = _fragment.getCollectionContext();
                if (collectionContext != null) {
                    setCollectionContext(_fragment.getCollectionContext());
                }
            }
        }

        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Report referral metrics
            final CollectionContext context = _fragment.getCollectionContext();
            // Back is reported to referral metrics and offered to the navigation controller first.
            // Only when the controller declines does the default key handling run, which leads to
            // onBackPressed().
            if (context != null) {
                _referralMetrics.setMetrics(context.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);

                if (context.getNavigationController() != null
                        && context.getNavigationController().handleBackNavigation()) {
                    // The navigation controller handled the back navigation.
                    return true;
                }
            }
        }
        // Call the default 'back' navigation.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        boolean dispatched = true;
        // Only the app's first activity launch populates the event. Later calls return true,
        // reporting it handled without adding this window's text.
        if (MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            dispatched = super.dispatchPopulateAccessibilityEvent(event);
        }
        return dispatched;
    }


    /**
     * Check for updates to the collection the focused CollectionElement references.
     */
    private void refreshCollection() {
        // Only a focused element that wraps a Collection is refreshed. The shell check and the
        // update check run on the background executor, off the UI thread.
        final CollectionElement element = getCollectionElementInFocus();
        if (element != null && element.getContentElement() instanceof Collection)
            _executor.execute(new Runnable() {
                @Override public void run() {
                    if( ! element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
    }


    private CollectionElement getCollectionElementInFocus() {
        // Focus comes from the scroll position manager of the current fragment's context, and is
        // null when that context is not set.
        return _fragment.getCollectionContext() != null
                ? _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getFocusElement()
                : null;
    }


    public HudViewController getHudViewController() {
        return _hudController;
    }

    public void setCollectionContext(final CollectionContext collectionContext) {
        // The context must not be null, since its collection element is read below. Pending drawer
        // state is applied once and the toggle follows the new element. A pending navTo URI is
        // handled only while the activity is not stopped; otherwise onResume() picks it up.
        _collectionContext = collectionContext;

        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity@%x setCollectionContext", hashCode());
        if (_drawerView != null) {
            _drawerView.setCollectionContext(collectionContext);

            if (_drawerSavedState != null) {
                _drawerView.setDrawerState(_drawerSavedState);
                _drawerSavedState = null;
            }
        }
        updateDrawerToggle(collectionContext.getCollectionElement());

        if (_navToUri != null && !isActivityStopped()) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    public void navigateTo(final Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", uri);
        // While the activity is running with a context, the URI is handled now; otherwise it
        // becomes the pending _navToUri. When stopped, a launch with the finish action is also
        // sent, and the new instance closes itself in onCreate() when it is not the task root. Any
        // paywall dialog is dismissed on every call.
        if (!isActivityStopped() && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(uri);
        } else {
            _navToUri = uri;
        }

        // When stopped, start this activity with the finish action so a non-root instance closes.
        if (isActivityStopped()) {
            final Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        PaywallDialogFragment.dismissDialog(this);
    }


    public void navigateTo(final LoadAt loadAt, final View sharedElement) {
        navigateTo(loadAt, sharedElement, false);
    }

    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, final boolean flushBackStack) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, flushBackStack);

        // Three cases. Flushing starts a new CollectionActivity carrying load_at in a cleared
        // task, without animation. A fragment that is not yet resumed defers the call once through
        // addOnce on its resumed signal, then repeats it on the UI thread with the same arguments.
        // Otherwise the current fragment is replaced by a new one on the back stack.
        if (flushBackStack) {
            final Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else if (_fragment != null && !_fragment.isResumed()) {
            _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                @Override
                public void onDispatch(final Void data) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(loadAt, sharedElement, flushBackStack);
                        }
                    });
                }
            });
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            final TransitionInflater inflator = TransitionInflater.from(this);
            Transition trans = null;

            // On Lollipop and later the old fragment fades out after a delay equal to the move
            // transition's duration, so the shared element moves first. It fades back in when it
            // returns from the back stack.
            if (_fragment != null && inflator != null && VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                // Fade out the old collection.
                trans = inflator.inflateTransition(android.R.transition.move);

                final Fade exit = new Fade();
                exit.setStartDelay(trans.getDuration());
                _fragment.setExitTransition(exit);

                final Fade reenter = new Fade();
                _fragment.setReenterTransition(reenter);
            }
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) addToBackStack _fragment %x", hashCode(), _fragment != null ? _fragment.hashCode() : 0);

            // From here on _fragment points at the new fragment. The transition-end listener below
            // reads the field when it fires, so it hides the transition view of whichever fragment
            // is current at that time.
            _fragment = new CollectionFragment();

            if (inflator != null && VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                if (sharedElement != null) {
                    // The card's transition view is shown for the move and hidden again on the UI
                    // thread when the return transition ends. The shared-element enter transition
                    // reuses trans, which is null when there was no previous fragment.
                    if (sharedElement instanceof ImageCardView) {
                        ((ImageCardView) sharedElement).showTransitionView();
                    }
                    // Move the shared element into the new collection
                    _fragment.setSharedElementEnterTransition(trans);
                    // Use a move transition for the return as well.
                    final Transition sharedReturn = inflator.inflateTransition(android.R.transition.move);
                    _fragment.setSharedElementReturnTransition(sharedReturn);


                    sharedReturn.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(final Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageCardView) sharedElement).hideTransitionView();
                                }
                            });
                        }
                    });
                }

                if (trans != null) {
                    trans.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(final Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _fragment.hideTransitionView();
                                }
                            });
                        }
                    });
                }
            }

            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Navigating to LoadAt: %s", loadAt);
            if (loadAt != null) {
                final Bundle arguments = new Bundle();
                // The LoadAt goes in as the load_at argument; with a null LoadAt the fragment gets
                // no arguments.
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            if (sharedElement != null && VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                final View transitionView = ((ImageCardView) sharedElement).getTransitionView();
                // The new fragment takes the card's transition name, and the same view and name
                // are registered as the transaction's shared element.
                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            // The back stack entry lets Back return to the replaced fragment. The fragment_tag tag
            // is what onBackPressed() and the save path look up.
            transaction.addToBackStack(null);
            transaction.replace(R.id.collection_container, _fragment, "fragment_tag");

            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) switch to _fragment %x", hashCode(), _fragment.hashCode());
            transaction.commit();
        }
    }

    private void navigateToTlcElement(final CollectionElement element) {
        final CollectionContext collectionContext = _fragment.getCollectionContext();
        final Publication publication = MainApplication.getPublication().getCurrent();
        // When the current fragment already shows the drawer collection, the controller scrolls to
        // the element and clears its back stack. The scroll is animated only when the top-level
        // collection has horizontal navigation enabled. Otherwise the top-level element's scroll
        // position is set to the element's name and persisted in the background. A top-level
        // LoadAt is then opened with flushBackStack true, which restarts the activity in a cleared
        // task.
        if (collectionContext != null && collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
            // No need to re-load the top level collection fragment. Just roll the scroll position.
            final NavigationController navController = collectionContext.getNavigationController();
            final boolean animate = ((Collection) publication.getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
            navController.navTo(element, animate);
            navController.clearBackStack();
        } else {
            final CollectionElement topLevelElement = publication.getTopLevelContent();
            topLevelElement.setScrollPosition(
                    new CollectionScrollPosition(element.getContentElement().getName()),
                    new NavigationController.ScrollDescriptor(this, false), false);
            topLevelElement.backgroundPersist();
            final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId(), collectionContext);
            navigateTo(loadAt, null, true);
        }
    }

    public void navigateToParent() {
        // Captures the element shown now and posts a NavToParentRunnable with no delay.
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0L, false);
    }

    /**
     * Show or hide ActionBar and system chrome based on current visibility state.
     * This will do nothing if the Hud visibility has been overridden by the chrome customization.
     */
    public void toggleHud() {
        // Also reached from the single-tap handler installed in onStart(). A null HUD controller
        // leaves nothing to toggle.
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "User can only toggle HUD when HudVisibility is DEFAULT. Currently %s", _chromeCustomization.getHudVisibility());
        } else if (_hudController != null)
            _hudController.toggle();
    }

    public CollectionFragment getFocusCollectionFragment() {
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    @Override
    public void onSupportActionModeStarted(final ActionMode mode) {

        // Below Lollipop the action mode is tied to focus: it is stored, and the handler below
        // finishes it when the focused index moves. On all versions the HUD stays shown while an
        // action mode is active.
        if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP && _fragment != null) {
            final CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                context.getScrollPositionManager().getPositionChangedSignal()
                       .add(_collectionScrollPositionChangeHandler);
            }
            _actionMode = mode;
            _isSupportActionModeActive = true;
        }

        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(final ActionMode mode) {
        // Undoes the start steps. The flag is reset only below Lollipop, the only case that set
        // it.
        if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP && _fragment != null) {
            final CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                context.getScrollPositionManager().getPositionChangedSignal()
                       .remove(_collectionScrollPositionChangeHandler);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                _isSupportActionModeActive = false;
            }
        }

        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
        new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
            @Override
            public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
                // Only scrollPosition changes matter. A focus index change from 2 to 3 finishes
                // the action mode, while a change that keeps index 2 leaves it open.
                if ("scrollPosition".equals(change.getPropertyName())) {
                    final int newFocusIndex = ((CollectionScrollPosition) change.getNewValue()).getFocusIndex();
                    final int oldFocusIndex = ((CollectionScrollPosition) change.getOldValue()).getFocusIndex();

                    if (newFocusIndex != oldFocusIndex && _actionMode != null) {
                        _actionMode.finish();
                    }
                }
            }
        };

    /**
     * Pops back one level per run until the shown element differs from the one captured by
     * navigateToParent() (compared by reference) or the back stack is empty. Example: with two
     * entries showing the same element, the first run pops one and reposts itself, and the second
     * run pops again.
     */
    private class NavToParentRunnable implements Runnable {

        private final CollectionElement _currentCollectionElement;


        NavToParentRunnable(final CollectionElement collectionElement) {
            _currentCollectionElement = collectionElement;
        }


        @Override public void run() {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                CollectionActivity.this.onBackPressed();

                if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement)
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0L, false);
            }
        }
    }

    private final Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler =
        new Signal.Handler<List<MasterAccount>>() {
            @Override
            public void onDispatch(final List<MasterAccount> data) {
                checkAndRevokePreflightAccess();
            }
        };
}
